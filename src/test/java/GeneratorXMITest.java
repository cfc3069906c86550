/*
 * Runs the GeneratorXMI command line end to end and checks what it leaves behind. Each test copies
 * models into the scratch folder and calls main with an operation name and absolute paths. It then
 * checks either the printed text or the files written back into that folder. gen_marking is
 * checked as CPN marking text, one file per place; parse_marking by reloading output.model through
 * EMF; parse_matching by resolving trace elements to xmi:ids; and parse_checkonly by its printed
 * relation verdicts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorXMITest {

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards, so files generated by one
	 * test cannot satisfy another test's assertions.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// copies test resources into the scratch folder and returns its path, without a trailing separator
	private String copy(String... names) throws IOException {
		for (String name : names) {
			File from = new File("src/test/resources", name);
			// Only the last name component is kept, so "traces/ids.txt" lands as ids.txt at the
			// folder root; an existing file is overwritten.
			Files.copy(from.toPath(), new File(tmp.getRoot(), from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return tmp.getRoot().getPath();
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	// runs main and returns what it printed, on standard output and error
	private String run(String... args) {
		// The original streams are restored in finally, so a main that throws still leaves later
		// tests printing normally; both streams feed one buffer, so callers cannot tell which
		// stream a message came from.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			GeneratorXMI.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private ResourceSet resourceSet(String... metamodels) {
		ResourceSet resourceSet = new ResourceSetImpl();
		// The "*" key maps every extension, including .ecore, .xmi and .model, to the XMI factory.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		for (String metamodel : metamodels) {
			// The first root of each metamodel file is registered under its nsURI, so models
			// loaded later through this set can resolve their types.
			EPackage epackage = (EPackage) resourceSet.getResource(URI.createFileURI(metamodel), true).getContents().get(0);
			resourceSet.getPackageRegistry().put(epackage.getNsURI(), epackage);
		}
		return resourceSet;
	}

	private Object get(EObject object, String feature) {
		return object.eGet(object.eClass().getEStructuralFeature(feature));
	}

	@Test
	public void mistakesInTheArgumentsAreReported() {
		assertTrue(run().contains("MISSING OPERATION"));
		assertTrue(run("parse_marking", "lib.ecore").contains("INCORRECT NUMBER OF PARAMETERS: GeneratorXMI parse_marking"));
		assertTrue(run("parse_traces").contains("UNKNOWN OPERATION"));
	}

	@Test
	public void genMarkingWritesOnePlaceForEachClassAndAssociation() throws IOException {
		String folder = copy("lib.ecore", "lib.xmi", "db.ecore", "db.xmi");
		run("gen_marking", path("lib.ecore"), path("lib.xmi"), path("db.ecore"), path("db.xmi"));

		Hashtable<String, String> ids = new Hashtable<String, String>();
		// Each line is a key and a number separated by a space; six entries are expected for the
		// objects of both models together.
		for (String line : read("ids.txt").split("\n"))
			ids.put(line.split(" ")[0], line.split(" ")[1]);
		assertEquals(6, ids.size());
		// The assertion expects numbering to continue into db.xmi, which is given after lib.xmi.
		assertTrue(Long.parseLong(ids.get("s1")) > Long.parseLong(ids.get("c2")));

		// String attributes are quoted and booleans are not, matching the EString check in
		// XMITemplate, and records are joined by "++" and a newline.
		assertEquals("1`{id=" + ids.get("c1") + ",name=\"Book\",persistent=true}++\n1`{id=" + ids.get("c2") + ",name=\"Novel\",persistent=false}", read("model_Class.txt"));
		// The name comes from the reference Package.classes: its source "Package_package" sorts
		// after its target "Class_classes", and because the reference has an opposite the two
		// halves are swapped.
		assertEquals("1`{package=" + ids.get("p1") + ",classes=" + ids.get("c1") + "}++\n1`{package=" + ids.get("p1") + ",classes=" + ids.get("c2") + "}", read("model_Class_classes_Package_package.txt"));
		// The parent reference has no opposite, so the source role is the lowercased class name
		// and the order is not swapped.
		assertEquals("1`{classifier=" + ids.get("c2") + ",parent=" + ids.get("c1") + "}", read("model_Classifier_classifier_Classifier_parent.txt"));
		// A class with no instances yields the word empty.
		assertEquals("empty", read("model_Datatype.txt"));
		assertEquals("1`{id=" + ids.get("s1") + "}", read("model_Schema.txt"));
		String[] files = new File(folder).list();
		Arrays.sort(files);
		// The sorted listing pins every output: one place per class and per association of both
		// metamodels, plus ids.txt.
		assertEquals("[db.ecore, db.xmi, ids.txt, lib.ecore, lib.xmi, model_Class.txt, model_Class_classes_Package_package.txt, model_Classifier.txt, model_Classifier_classifier_Classifier_parent.txt, "
				+ "model_Datatype.txt, model_Package.txt, model_Schema.txt, model_Schema_schema_Table_tables.txt, model_Table.txt]", Arrays.toString(files));
	}

	@Test
	public void parseMarkingRebuildsTheModel() throws IOException {
		String folder = copy("lib.ecore", "lib_without_ids.xmi");
		run("gen_marking", path("lib.ecore"), path("lib_without_ids.xmi"));
		// Without xmi:ids, URI fragments such as "//@classes.0" serve as the keys.
		assertTrue(read("ids.txt").contains("//@classes.0 "));
		run("parse_marking", path("lib.ecore"), folder, "Package");

		EObject root = resourceSet(path("lib.ecore")).getResource(URI.createFileURI(path("output.model")), true).getContents().get(0);
		assertEquals("lib", get(root, "name"));
		List<EObject> classes = (List<EObject>) get(root, "classes");
		assertEquals(2, classes.size());
		EObject book = classes.get(0), novel = classes.get(1);
		// The expected name contains a comma, the same character that separates fields in a
		// marking record.
		assertEquals("Book, vol. 1", get(book, "name"));
		assertEquals(true, get(book, "persistent"));
		assertEquals("Novel", get(novel, "name"));
		assertEquals(false, get(novel, "persistent"));
		assertEquals(Collections.singletonList(book), get(novel, "parent"));
		assertEquals(Collections.emptyList(), get(book, "parent"));
		assertEquals(root, get(novel, "package"));
	}

	// each trace as its name and the sorted xmi:ids of its elements
	private List<String> traces() {
		// The lib and db metamodels are registered so that the trace elems references can resolve.
		ResourceSet resourceSet = resourceSet(path("lib.ecore"), path("db.ecore"), getClass().getResource("/traces/traces.ecore").getPath());
		List<String> traces = new ArrayList<String>();
		for (EObject trace : resourceSet.getResource(URI.createFileURI(path("traces.model")), true).getContents().get(0).eContents()) {
			List<String> elems = new ArrayList<String>();
			for (EObject elem : (List<EObject>) get(trace, "elems"))
				elems.add(((XMLResource) elem.eResource()).getID(elem));
			// Sorting the elements here and the traces below makes the comparison independent of
			// output order.
			Collections.sort(elems);
			traces.add(get(trace, "name") + " " + elems);
		}
		Collections.sort(traces);
		return traces;
	}

	@Test
	public void parseMatchingWritesATraceForEachRecord() throws IOException {
		String folder = copy("lib.ecore", "lib.xmi", "db.ecore", "db.xmi", "traces/ids.txt", "traces/tracem_ClassToTable.txt", "traces/tracec_PackageToSchemaXXXX.txt");
		run("parse_matching", path("lib.ecore"), path("lib.xmi"), path("db.ecore"), path("db.xmi"), folder, path("ids.txt"));

		assertEquals("[ClassToTable [c1, t1], ClassToTable [c2, t2]]", traces().toString());
		// The modelink must reference traces.model by absolute path in the MIDDLE position.
		assertTrue(read("matching.modelink").contains("<model path=\"" + path("traces.model") + "\" position=\"MIDDLE\" />"));
	}

	@Test
	public void parseCheckonlyReportsEachRelation() throws IOException {
		String folder = copy("lib.ecore", "lib.xmi", "db.ecore", "db.xmi", "traces/ids.txt", "traces/tracec_ClassToTableXXXX.txt", "traces/tracec_PackageToSchemaXXXX.txt", "traces/tracem_ClassToTable.txt");
		String printed = run("parse_checkonly", path("lib.ecore"), path("lib.xmi"), path("db.ecore"), path("db.xmi"), folder, path("ids.txt"));

		assertTrue(printed.contains(">>> RELATION PackageToSchema is satisfied\n"));
		// The trailing newline in each expected message pins the whole line.
		assertTrue(printed.contains(">>> RELATION ClassToTable is not satisfied in 2 occurrences\n"));
		assertTrue(new File(folder, "checkonly.modelink").exists());
	}
}
