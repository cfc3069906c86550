package impl_classes;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

// CPN marking of a place: a multiset of records, one a line, or the word empty
public class XMITemplate {

	// argument: the field name / type pairs (Vector<String>) and the records (Vector<Hashtable<String, String>>, or null)
	public String generate(Object argument) {
		// Index 0 holds the fields and index 1 the records; any other layout fails these casts.
		List<Object> parameters = (List<Object>) argument;
		Vector<String> fields = (Vector<String>) parameters.get(0);
		Vector<Hashtable<String, String>> records = (Vector<Hashtable<String, String>>) parameters.get(1);
		if (records == null || records.isEmpty()) return "empty";

		StringBuilder marking = new StringBuilder();
		for (int r = 0; r < records.size(); r++) {
			// Records after the first are joined by "++" and a newline, which is the multiset sum.
			marking.append(r == 0 ? "1`{" : "++\n1`{");
			// The fields alternate as name then type, so the step is 2 and the type sits at f + 1.
			for (int f = 0; f < fields.size(); f += 2) {
				String type = fields.get(f + 1);
				String value = records.get(r).get(fields.get(f));
				// Only string types get quotes; other values go in raw, e.g. persistent=true.
				boolean isString = type.equals("EString") || type.equals("String");
				marking.append(f == 0 ? "" : ",").append(fields.get(f)).append("=").append(isString ? "\"" + value + "\"" : value);
			}
			marking.append("}");
		}
		return marking.toString();
	}
}
