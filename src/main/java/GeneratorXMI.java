/*
 * Converts between EMF models stored as XMI and text files that hold one "{name=value,...}" record
 * per line, and builds a traces model from trace record files. The gen_marking path loads a
 * metamodel and model through parse, flattens objects and reference links into records grouped by
 * class or association name, renumbers object ids with a shared counter, and writes one file per
 * type through XMITemplate plus an ids.txt that pairs XMI ids with the numbers. The parse_marking
 * path reads those per-type files back and rebuilds objects from the first root-type record
 * through the recursive eobject, then saves output.model. The parse_matching and parse_checkonly
 * paths read prefixed trace files, map their numbers back through ids.txt to objects in two loaded
 * models, and save traces.model with a modelink file.
 */
import cpn.Utils;

import impl_classes.XMITemplate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EAttributeImpl;
import org.eclipse.emf.ecore.impl.EReferenceImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.xml.sax.SAXException;

public class GeneratorXMI {
	
	/**
	 * Key under which every record keeps its object id; it is also the first entry of each class's
	 * type vector.
	 */
	private final static String IDENTIFIER = "id";
	/**
	 * File name prefixes: per-type record files are named PREFIX_MODEL + type + ".txt", and trace
	 * files are selected by the matching or checkonly prefix.
	 */
	private final static String PREFIX_MODEL = "model_";
    private final static String PREFIX_MATCHING = "tracem_";
    private final static String PREFIX_CHECKONLY = "tracec_";
	
    /**
     * Static, so the count continues across GeneratorXMI instances; when main converts a second
     * model, its objects get numbers after those of the first model.
     */
    private static long IDENTIFIER_SEQ = 0L; 
    
	/**
	 * These type-name checks decide the default for a null attribute in parseModel and the value
	 * conversion in eobject.
	 */
	private boolean isInteger(String type) {		
		return (type.equals("EInt") || type.equals("Integer") || type.equals("IntegerObject"));
	}

	private boolean isString(String type) {
		return (type.equals("EString") || type.equals("String"));
	}

	private boolean isBoolean(String type) {
		return (type.equals("EBoolean") || type.equals("boolean") || type.equals("EBooleanObject"));
	}
	
	/**
	 * Returns the fragment that identifies the object inside its resource, or an empty string when
	 * the object belongs to no resource.
	 */
	private String getXmiId(EObject object) {
		return object.eResource() != null ? object.eResource().getURIFragment(object) : ""; 
	}	
	
	/**
	 * Inverse of getXmiId: resolves a fragment in the given resource, returning null when either
	 * the resource or the id is null.
	 */
	private EObject getObjectByXmiId(Resource model, String id) {		
		return model != null && id != null ? model.getEObject(id) : null; 
    }	
	
	// Escapes a value so it can be placed inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Builds, for each EClass directly in the package, a flat vector of name/type pairs:
	 * "id","Oid" first, then every attribute (inherited ones too) with its type name. For example,
	 * a class with one EString attribute "name" gives [id, Oid, name, EString]. Each reference
	 * adds an association entry keyed by Utils.composeAssociationName, holding source role,
	 * "EInt", target role, "EInt"; the first class that meets an association defines it. The
	 * second element, "Oid" or "EInt", is what generateMarkingFromModel later uses to tell class
	 * entries from association entries.
	 */
	private Hashtable<String, Vector<String>> parseMetamodel (EPackage metamodel) {		
		Hashtable<String, Vector<String>> types = new Hashtable<String, Vector<String>>();
		for (EObject object : metamodel.eContents()) {
			if (object instanceof EClass) {
				EClass eclass = (EClass) object;
				String classname = eclass.getName();							
				types.put(classname, new Vector<String>());				
				types.get(classname).add(IDENTIFIER);
				types.get(classname).add("Oid");
				for (EAttribute attribute : eclass.getEAllAttributes()) {										
					types.get(classname).add(attribute.getName());
					types.get(classname).add(attribute.getEAttributeType().getName());
				}
				
				// The raw double cast lets the reference list be iterated as EReferenceImpl so the
				// Utils helpers can take each element.
				for (EReferenceImpl assoc : (EList<EReferenceImpl>)(EList)eclass.getEAllReferences()) {									
					String assocname = Utils.composeAssociationName(assoc);
					if (!types.containsKey(assocname)) {
						types.put(assocname, new Vector<String>());
						types.get(assocname).add(Utils.getSourceRole(assoc));
						types.get(assocname).add("EInt");
						types.get(assocname).add(Utils.getTargetRole(assoc));
						types.get(assocname).add("EInt");
					}	
				}
			}
		}	
		return types;
	}
	
	/**
	 * Walks every object in the resource, nested ones included, and returns records grouped by
	 * class name plus link records grouped by association name. Attribute values become strings; a
	 * null attribute defaults to "0" for integers, "false" for booleans and "" otherwise. Each
	 * record is also copied into the buckets of its direct supertypes, so one object may appear
	 * under several names with the same id.
	 */
	private Hashtable<String, Vector<Hashtable<String, String>>> parseModel(Resource model) {		
		Hashtable<String, Vector<Hashtable<String, String>>> objects = new Hashtable<String, Vector<Hashtable<String, String>>>();
		for (Iterator<EObject> it = model.getAllContents(); it.hasNext(); ) {
			EObject object = it.next();
			
			String objectname = object.eClass().getName();			
			Hashtable<String, String> record = new Hashtable<String, String>();
			
			for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {										
				if (feature instanceof EAttributeImpl) {
					if (object.eGet(feature) != null)
						record.put(feature.getName(), object.eGet(feature).toString());
					else if (isInteger(feature.getEType().getName()))
						record.put(feature.getName(), "0");
					else if (isBoolean(feature.getEType().getName()))
						record.put(feature.getName(), "false");
					else 
						record.put(feature.getName(), "");
				}
				else if (feature instanceof EReferenceImpl && object.eGet(feature) != null) {
					String assocname = Utils.composeAssociationName((EReferenceImpl)feature);
					String class1 = Utils.getSourceClass((EReferenceImpl)feature);
					String role1 = Utils.getSourceRole((EReferenceImpl)feature);
					String class2 = Utils.getTargetClass((EReferenceImpl)feature);
					String role2 = Utils.getTargetRole((EReferenceImpl)feature);
					// For a bidirectional reference, this end is skipped when its source class
					// appears later than its target class in the composed association name, or its
					// source role appears later than its target role.
					if (((EReferenceImpl)feature).isBidirectional() && ((assocname.indexOf(class1) > assocname.indexOf(class2) || assocname.indexOf(role1) > assocname.indexOf(role2))))
						continue;
					if (!objects.containsKey(assocname)) 
						objects.put(assocname, new Vector<Hashtable<String, String>>());
					
					// A single-valued reference yields one link from eGet directly; any other
					// nonzero bound, including unbounded (-1), is read as a list with one link per
					// element; an upper bound of 0 records no link.
					if (((EReferenceImpl)feature).getUpperBound() == 1) {						
						Hashtable<String, String> link = new Hashtable<String, String>();
						link.put(role1, getXmiId(object));
						link.put(role2, getXmiId((EObject)object.eGet(feature)));
						objects.get(assocname).add(link);			
					}
					else if (((EReferenceImpl)feature).getUpperBound() != 0) {
						for (EObject eobject : (EcoreEList<EObject>)object.eGet(feature)) {
							Hashtable<String, String> link = new Hashtable<String, String>();
							link.put(role1, getXmiId(object));
							link.put(role2, getXmiId(eobject));
							objects.get(assocname).add(link);
						}
					}					
				}
			}			
			
			// Set after the feature loop, so the XMI fragment replaces any attribute value that
			// was stored under the key "id".
			record.put(IDENTIFIER, getXmiId(object));
			if (!objects.containsKey(objectname)) objects.put(objectname, new Vector<Hashtable<String, String>>());
			objects.get(objectname).add(record);

			// Only direct supertypes get a copy; getEStructuralFeature on the supertype also finds
			// its inherited features, so those keys are kept along with the id.
			for (EClass superclass : object.eClass().getESuperTypes()) {
				Hashtable<String, String> recordSC = new Hashtable<String, String>();
						String superclassname = superclass.getName();
						for (String attribute : record.keySet()) {																				
							if (attribute.equals(IDENTIFIER) || superclass.getEStructuralFeature(attribute) != null) {
								recordSC.put(attribute, record.get(attribute));
							}
						}						
						if (!objects.containsKey(superclassname)) objects.put(superclassname, new Vector<Hashtable<String, String>>());
						objects.get(superclassname).add(recordSC);
			}   
			
		}
		return objects;
	}
	
	@SuppressWarnings("deprecation")
	private Vector<Object> parse(String metamodelFile, String modelFile) throws IOException {		
		// Mapping the "*" extension to the XMI factory lets both the .ecore file and a model with
		// any extension load through this resource set.
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl()); 
		
		Resource resource = resourceSet.getResource(URI.createFileURI(metamodelFile), true);
		// The first root of the metamodel resource is cast to EPackage; a file whose first root is
		// anything else makes the cast fail.
		EPackage metamodel = (EPackage)resource.getContents().get(0);
		Hashtable<String, Vector<String>> types = parseMetamodel(metamodel);
	    
		EPackage.Registry ePackageRegistry = resourceSet.getPackageRegistry();		
		// The package is registered under its namespace URI before the model is loaded, so the
		// model's namespace resolves to this in-memory package.
		ePackageRegistry.put(metamodel.getNsURI(), metamodel.getEFactoryInstance().getEPackage());
		
		Resource model = resourceSet.createResource(URI.createFileURI(modelFile));
		model.load(null);		
		Hashtable<String, Vector<Hashtable<String, String>>> objects = parseModel(model);
		
		// Position matters: element 0 holds the type vectors and element 1 the records, and
		// generateMarkingFromModel casts them by index.
		Vector<Object> result = new Vector<Object>();
		result.add(types);
		result.add(objects);
		return result;
	}
	
	
	/**
	 * Returns the object for a numeric id, creating it and, recursively, every object its links
	 * reach. It first narrows the type: each marking key naming a proper subclass of the current
	 * type whose records contain the id replaces the type, and since the type is reassigned inside
	 * the loop, later keys are tested against the narrower class. The created object gets the XML
	 * ID type name + id, for example "Person3", before its references are followed.
	 */
	private EObject eobject(EPackage metamodel, EClass type, String id, Resource model, Hashtable<String, Vector<Hashtable<String, String>>> marking) throws IOException {			
		for (String otherType : marking.keySet() ) {
			EClassifier classifier = metamodel.getEClassifier(otherType);
	        if(classifier != null && classifier != type && type.isSuperTypeOf((EClass)classifier)) {
	        	boolean containsObjectId = false;
	        	for (Iterator<Hashtable<String, String>> it = marking.get(otherType).iterator(); !containsObjectId && it.hasNext(); ) {
	        		containsObjectId = it.next().get(IDENTIFIER).equals(id);
	        	}
	        	
	        	if (containsObjectId) type = (EClass)classifier;
	        }		        
		}	

		
		// Looking up the ID set further down returns an object already built, so repeated links
		// share one instance and cycles end instead of recursing forever.
		EObject object = getObjectByXmiId(model, type.getName() + id);
		if (object != null) return object;
									
		object = metamodel.getEFactoryInstance().create(type);
         
		// Only the first object created becomes a root of the resource; later ones are attached
		// only through the reference features set below.
		if(model.getContents().isEmpty()) {
        	 model.getContents().add(object);                         
         }
		
		// Reads records from the file of the narrowed type, and fills the object only from the
		// record whose id matches.
		Vector<Hashtable<String, String>> objects = marking.get(type.getName());
		
    	if (objects != null) {
    		for (Hashtable<String, String> features : objects) {
    			
    			if (features.get(IDENTIFIER).equals(id)) {
    				
            	    for (String fname: features.keySet()) {
                    	EStructuralFeature feature = type.getEStructuralFeature(fname);
                    	String fvalue = features.get(fname);
                    
                    	if(feature != null) {	                	                	
   	                		// String values are stored with their surrounding quotes, so the text
   	                		// between the first character and the last quote is kept; for example
   	                		// "\"Ann\"" becomes Ann. Integer and boolean values are parsed, and
   	                		// any other type receives the raw text.
   	                		if (isString(feature.getEType().getName())) 
   	                			object.eSet(feature, fvalue.substring(1, fvalue.lastIndexOf("\"")));
   	                		else if (isInteger(feature.getEType().getName())) 
   	                			object.eSet(feature, new Integer(fvalue));
   	                		else if (isBoolean(feature.getEType().getName()))
   	                			object.eSet(feature, new Boolean(fvalue));
   	                		else 	
   	                			object.eSet(feature, fvalue);
                		}
                		else if (fname.equals(IDENTIFIER)) {
                    		((XMLResource) model).setID(object, type.getName() + fvalue);
                    	}
                    }

                	// For each reference, the feature named by the target role is filled from
                	// every link in the association whose source role equals this id; the other
                	// end is built by a recursive call with the reference's type. Single-valued
                	// features are set, and multi-valued ones are appended to.
                	for (EReferenceImpl assoc : (EList<EReferenceImpl>)(EList)type.getEAllReferences()) {                    				
        	        	String assocname = Utils.composeAssociationName(assoc);
		                String role1 = Utils.getSourceRole(assoc);
		                String role2 = Utils.getTargetRole(assoc);
		        	    EStructuralFeature feature = type.getEStructuralFeature(role2);
		               
			        	    if (feature != null && marking.containsKey(assocname)) {
			        	    	for (Hashtable<String, String> link :  marking.get(assocname)) {	
			        	    		if (link.containsKey(role1) && link.get(role1).equals(id)) {
			        	    			EObject otherEnd = eobject(metamodel, assoc.basicGetEReferenceType(), link.get(role2), model, marking);
			        	                if (otherEnd != null) {                	             
			        	                	if (assoc.getUpperBound() == 1)
			        	                		object.eSet(feature, otherEnd);		                    	    	
			        	                	else if (assoc.getUpperBound() != 0)                			                	
			        	                		((EcoreEList<EObject>)object.eGet(feature)).add(otherEnd);	
			        	                }
			        	    		}
			        	    	}
			        	    }            	
				    }                   
                }
            }
    	}
	    return object;
	}
	
	/**
	 * Reads one record file per class and per association, named PREFIX_MODEL + name + ".txt" in
	 * the folder. Association names shared by several classes are read once, and a file that
	 * cannot be read yields an empty vector because the per-file reader swallows the IOException.
	 */
	private Hashtable<String, Vector<Hashtable<String, String>>> parseMarking(EPackage metamodel, String folder) throws IOException {
		Hashtable<String, Vector<Hashtable<String, String>>> model = new Hashtable<String, Vector<Hashtable<String, String>>>();
  	    for (EObject type : metamodel.eContents()) {
	        if (type instanceof EClass) {
	        	model.put(((EClass)type).getName(), parseMarking(folder + PREFIX_MODEL + ((EClass)type).getName() + ".txt"));
	        	for (EReferenceImpl assoc : (EList<EReferenceImpl>)(EList)((EClass)type).getEAllReferences()) {                    				
    	        	String assocname = Utils.composeAssociationName(assoc);
    	        	if (!model.containsKey(assocname)) model.put(assocname, parseMarking(folder + PREFIX_MODEL + assocname + ".txt"));  	        	    
	        	}
	        }
	    }
  	    
  	    return model;
	}
	
	/**
	 * Each line is one record: the text between the first '{' and the last '}' is split on commas
	 * that have an even number of double quotes after them, so commas inside quoted values stay in
	 * place. Each field splits at its first '='. For example {id=1,name="a,b"} gives id→1 and
	 * name→"a,b", quotes kept for eobject to strip. Reading stops at a line "empty"; on an
	 * IOException the records read so far are returned.
	 */
	private Vector<Hashtable<String, String>> parseMarking(String file) {	
		Vector<Hashtable<String, String>> parsedFile = new Vector<Hashtable<String, String>>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			for (String object = in.readLine(); object != null ; object = in.readLine()) {
				if (object.equals("empty")) break;
				
				Hashtable<String, String> record = new Hashtable<String, String>();
				for (String field : object.substring(object.indexOf('{') + 1, object.lastIndexOf('}')).split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
					String fname = field.substring(0, field.indexOf("="));
					String fvalue = field.substring(field.indexOf("=") + 1);
					record.put(fname, fvalue);
				}								
				parsedFile.add(record);		
			}
			in.close();
		}
		catch (IOException e) { }
		
		return parsedFile;
	}
	
	/**
	 * A line may hold several records, as in {a=1,b=2},{a=3,b=4}: the outer braces are stripped,
	 * the text is split on "},{" and each part on every comma, with each pair cut at its first
	 * '='. That example gives two records. Reading stops at a line "empty" or "1`[]".
	 */
	private Vector<Hashtable<String, String>> parseTrace(String file) {	
		Vector<Hashtable<String, String>> parsedFile = new Vector<Hashtable<String, String>>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));		
			for (String record = in.readLine(); record != null ; record = in.readLine()) {
				if (record.equals("empty") || record.equals("1`[]")) break;
				
				for (String entry : record.substring(record.indexOf('{') + 1, record.lastIndexOf('}')).split("\\},\\{")) {
					Hashtable<String, String> trace = new Hashtable<String, String>();
					for (String pair : entry.split(",")) {
						trace.put(pair.substring(0, pair.indexOf("=")), pair.substring(pair.indexOf("=") + 1));
					}				
					parsedFile.add(trace);
				}
			}			
			in.close();
		}
		catch (IOException e) { }
		
		return parsedFile;
	}
	
	/**
	 * Each line has the form "xmiId number", split at the first space; the map is keyed by the
	 * number and gives back the XMI id, the inverse of how ids.txt is written.
	 */
	private Hashtable<String, String> parseIds(String file) {	
		Hashtable<String, String> parsedFile = new Hashtable<String, String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			for (String corresp = in.readLine(); corresp != null; corresp = in.readLine()) {
				String xmlId = corresp.substring(0, corresp.indexOf(" "));
				String cpnId = corresp.substring(corresp.indexOf(" ") + 1); 
				parsedFile.put(cpnId, xmlId); 
			}
			in.close();
		}
		catch (IOException e) { }
		
		return parsedFile;
	}
	
	/**
	 * Loads the metamodel, reads all record files from the folder, registers the package, and
	 * rebuilds the model from the first record of rootType through eobject. Only objects reachable
	 * from that record through links are created, and the result is saved as output.model in the
	 * same folder.
	 */
	private void createModelFromMarking(String metamodelFile, String rootType, String folder) throws IOException {			
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
			      
		Resource resource = resourceSet.getResource(URI.createFileURI(metamodelFile), true); 	
		EPackage metamodel = (EPackage)resource.getContents().get(0);
		
		// Ensures a trailing separator, so "out" becomes "out/" on a system using '/', before file
		// names are appended.
		String fullfolder = folder.endsWith(File.separator) ? folder : folder + File.separator;
		Hashtable<String, Vector<Hashtable<String, String>>> marking = parseMarking(metamodel, fullfolder);
		  	  	        
		EPackage.Registry ePackageRegistry = resourceSet.getPackageRegistry();		
		ePackageRegistry.put(metamodel.getNsURI(), metamodel.getEFactoryInstance().getEPackage());
                          	  	 	
	    Resource model = resourceSet.createResource(URI.createFileURI(fullfolder + "output.model"));
	    
	    // When the root type has no records, or is not a class name in the marking, nothing is
	    // created and an empty model is still saved.
	    if (marking.containsKey(rootType) && marking.get(rootType).size() > 0) {
	    	eobject(metamodel, (EClass)metamodel.getEClassifier(rootType), marking.get(rootType).get(0).get(IDENTIFIER), model, marking);
	    }    	    	   
	
	    model.save(null);
	    System.out.println("GENERATED FILE: " + fullfolder + "output.model");
	   
	}
	

	private void generateMarkingFromModel (String metamodelFile, String modelFile) throws IOException {
		generateMarkingFromModel (metamodelFile, modelFile, false);
	}
	
	
	/**
	 * First, each class record gets a number in place of its XMI id: a new id takes the next
	 * counter value, and the ids map hands the same number to the copies of that object in
	 * supertype buckets. For example, the first object "_a1" becomes 1 under its class and again 1
	 * under its supertype. Then every role value in the association records is replaced by the
	 * number of the object it names. Files go beside the model file, and ids.txt is appended to
	 * when appendIdFile is true.
	 */
	private void generateMarkingFromModel (String metamodelFile, String modelFile, boolean appendIdFile) throws IOException {		
		Vector<Object> parsings = parse(metamodelFile, modelFile);
		Hashtable<String, Vector<String>> types = (Hashtable<String, Vector<String>>)parsings.elementAt(0);
		Hashtable<String, Vector<Hashtable<String, String>>> objects = (Hashtable<String, Vector<Hashtable<String, String>>>)parsings.elementAt(1);
		
		Hashtable<String, String> ids = new Hashtable<String, String>();
		
		for (String type : types.keySet()) {
			// The "Oid" marker at index 1 selects class entries; association entries hold "EInt"
			// there and are handled in the second pass.
			if(types.get(type).get(1).equals("Oid") && objects.get(type) != null) {
				for (Hashtable<String, String> object : objects.get(type)) {
					String xmlID = object.get(IDENTIFIER);
					String cpnID = ids.containsKey(xmlID) ? ids.get(xmlID) : "" + (++IDENTIFIER_SEQ);																
					ids.put(xmlID, cpnID);
					object.put(IDENTIFIER, cpnID);								
				}
			}
		}
		
		for (String type : types.keySet()) {
			if(!types.get(type).get(1).equals("Oid") && objects.get(type) != null) {
				for (Hashtable<String, String> object : objects.get(type)) {
					// Replacing the values of existing keys does not change the key set, so
					// iterating it while putting is allowed.
					for (String role : object.keySet()) {
						object.put(role, ids.get(object.get(role))); 						
					}																
				}
			}
		}
	
		// getParent returns null for a bare file name, in which case the current directory is
		// used.
		String outputDir = new File(modelFile).getParent();
		if (outputDir == null) outputDir = ".";
		
		XMITemplate template = new XMITemplate();	
		
		List<Object> parameters = new ArrayList<Object>();	
		
		// Every type gets a file, even one without objects, in which case the template receives
		// null as the second parameter after the type vector.
		for (String type : types.keySet()) {
    		parameters.clear();
    		parameters.add(types.get(type));
    		parameters.add(objects.containsKey(type) ? objects.get(type) : null);    		
    		String fileName = outputDir + File.separator + PREFIX_MODEL + type + ".txt";
    		Writer file = new FileWriter(fileName);	    		
            file.write(template.generate(parameters));
            file.close();
            System.out.println("GENERATED FILE: " + fileName);
        }
		
		// Each line pairs an XMI id with its number, the format parseIds reads back; appending
		// keeps the entries of a model converted earlier into the same folder.
		BufferedWriter file = new BufferedWriter(new FileWriter(outputDir + File.separator + "ids.txt", appendIdFile));
		for (String xmiId : ids.keySet()) {
			file.write(xmiId + " " + ids.get(xmiId) + "\n");
		}
		file.close(); 
	}
	
	
	/**
	 * Defaults to matching mode, which reads the trace files with the matching prefix.
	 */
	private void createTracesFromMarking(String metamodel1, String model1, String metamodel2, String model2, String folder, String idsFile) throws IOException {
		createTracesFromMarking(metamodel1, model1, metamodel2, model2, folder, idsFile, false);
	}
	
	@SuppressWarnings("deprecation")
	private void createTracesFromMarking(String metamodel1, String model1, String metamodel2, String model2, String folder, String idsFile, boolean isCheckonly) throws IOException {
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl()); 
			      
		Resource resource = resourceSet.getResource(URI.createURI(this.getClass().getResource("traces/traces.ecore").toString()), true); 	
		EPackage metamodel = (EPackage)resource.getContents().get(0);
		
		Hashtable<String, String> identifiers = parseIds(idsFile);
		
		String fullfolder = folder.endsWith(File.separator) ? folder : folder + File.separator;
		
		Hashtable<String, Vector<Hashtable<String, String>>> traces = new Hashtable<String, Vector<Hashtable<String, String>>>();
		
		File dir = new File(fullfolder); 
		FilenameFilter filter = isCheckonly ? 
		  new FilenameFilter() {
		    public boolean accept(File dir, String name) { return name.startsWith(PREFIX_CHECKONLY); }
		} : 
		  new FilenameFilter() { 
			public boolean accept(File dir, String name) { return name.startsWith(PREFIX_MATCHING); }
		};
		
		// list returns null when the folder is not a directory, and then no traces are read.
		String[] names = dir.list(filter);
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				// relation name: file name without the trace prefix and the extension (checkonly files drop 4 more characters)
				traces.put(names[i].substring((isCheckonly ? PREFIX_CHECKONLY : PREFIX_MATCHING).length(), names[i].lastIndexOf('.') - (isCheckonly ? 4 : 0)), parseTrace(fullfolder + names[i]));		
			}
		}
	  	  	
		Resource r = resourceSet.getResource(URI.createFileURI(metamodel1), true);
		EPackage mm = (EPackage)r.getContents().get(0);		
		
		EPackage.Registry ePackageRegistry = resourceSet.getPackageRegistry();		
		ePackageRegistry.put(mm.getNsURI(), mm.getEFactoryInstance().getEPackage());
		
		// The first package must be registered before this load; mm is then reused for the second
		// metamodel, which is registered before the target model loads.
		Resource source = resourceSet.getResource(URI.createFileURI(model1), true);	
						
		r = resourceSet.getResource(URI.createFileURI(metamodel2), true);
		mm = (EPackage)r.getContents().get(0);	
		
		ePackageRegistry.put(mm.getNsURI(), mm.getEFactoryInstance().getEPackage());
		
		Resource target = resourceSet.getResource(URI.createFileURI(model2), true);
		
		
		String report = "";
		int errors = 0;
		
		ePackageRegistry.put(metamodel.getNsURI(), metamodel.getEFactoryInstance().getEPackage());
		
		Resource model = resourceSet.createResource(URI.createFileURI(fullfolder + "traces.model"));
		
		EClass mapping = (EClass)metamodel.getEClassifier("Mappings");
		EClass trace = (EClass)metamodel.getEClassifier("Trace");
		EObject root = metamodel.getEFactoryInstance().create(mapping);
		EStructuralFeature mapping_traces = mapping.getEStructuralFeature("traces");
		
		EStructuralFeature trace_name = trace.getEStructuralFeature("name");
		EStructuralFeature trace_elems = trace.getEStructuralFeature("elems");
		
		for (String relation : traces.keySet()) {
			if (isCheckonly) {
				// In checkonly mode each record counts as one occurrence where the relation fails:
				// 0 records print "is satisfied", while 2 print "is not satisfied in 2
				// occurrences".
				errors = traces.get(relation).size();
				report += ">>> RELATION " + relation + " is" + (errors == 0 ? "" : " not") + " satisfied" + (errors == 0 ? "" : " in " + errors + " occurrences") + "\n"; 
			}
			
			for (Hashtable<String, String> relation_traces : traces.get(relation)) {		
			  	EObject new_trace = metamodel.getEFactoryInstance().create(trace);
			  	new_trace.eSet(trace_name, relation);				  	
			  	// Every value of a trace record is taken as a number and mapped through ids.txt to
			  	// an XMI id, looked up in the source model first and then in the target; values
			  	// without a mapping or a matching object add nothing.
			  	for (String cpn_id : relation_traces.values()) {
			  		String xmi_id = identifiers.get(cpn_id);	
			  		if (xmi_id != null) {
			  			EObject reference = getObjectByXmiId(source, xmi_id);
			  			if (reference == null) reference = getObjectByXmiId(target, xmi_id);
			  			if (reference != null) ((EcoreEList<EObject>)new_trace.eGet(trace_elems)).add(reference);		  			
			  		}	
			  	}
			  	((EcoreEList<EObject>)root.eGet(mapping_traces)).add(new_trace);		  	  			  	
			}
		}
		
		model.getContents().add(root);
		model.save(null);				
		
		// Paths are XML-escaped because they go into double-quoted attributes; the file names the
		// source on the left, traces.model in the middle and the target on the right.
		FileWriter modelink = new FileWriter(new File(fullfolder, isCheckonly ? "checkonly.modelink" : "matching.modelink"));
		modelink.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modelink threeWay=\"true\">\n" +
				       "  <model path=\"" + escapeXmlAttribute(model1) + "\" position=\"LEFT\" />\n" + 
				       "  <model path=\"" + escapeXmlAttribute(fullfolder + "traces.model") + "\" position=\"MIDDLE\" />\n" +
				       "  <model path=\"" + escapeXmlAttribute(model2) + "\" position=\"RIGHT\" />\n" + 
				       "</modelink>");					
		modelink.close();
         	    	        	                   
        if (!report.isEmpty()) System.out.println(report);        
        System.out.println("GENERATED FILE: " + fullfolder + "traces.model");
        System.out.println("GENERATED FILE: " + fullfolder + (isCheckonly ? "checkonly" : "matching") + ".modelink");
	}
	
	
	/**
	 * Dispatches on the first argument. gen_marking converts the second metamodel and model too
	 * only when both are given, appending to ids.txt, and the static counter keeps their numbers
	 * after the first model's. IOException and SAXException print their message, while argument
	 * errors thrown as plain Exception fall to the last handler and print a stack trace.
	 */
	public static void main(String[] args) {					
		try {
			if (args == null || args.length == 0) throw new Exception("MISSING OPERATION: GeneratorXMI <gen_marking | parse_marking | parse_matching | parse_checkonly> ...");
			
			if (args[0].equals("gen_marking")) {
				if (args.length < 3) throw new Exception("INCORRECT NUMBER OF PARAMETERS: GeneratorXMI gen_marking <metamodel.ecore> <model> [<metamodel2.ecore> <model2>]");
		   		String metamodelFile = args[1];
				String modelFile = args[2];						
				new GeneratorXMI().generateMarkingFromModel(metamodelFile, modelFile);
				
				if (args.length > 4) {
		    		metamodelFile = args[3];
					modelFile = args[4];						
					new GeneratorXMI().generateMarkingFromModel(metamodelFile, modelFile, true);
				}								
		   	}
		   	else if (args[0].equals("parse_marking")) {
				if (args.length < 4) throw new Exception("INCORRECT NUMBER OF PARAMETERS: GeneratorXMI parse_marking <metamodel.ecore> <markingFolder> <rootType>");
		    	String metamodelFile = args[1];
				String modelFolder = args[2];
				String rootType = args[3];
				
				new GeneratorXMI().createModelFromMarking(metamodelFile, rootType, modelFolder);				
		   	}
		   	else if (args[0].equals("parse_matching")) {
				if (args.length < 7) throw new Exception("INCORRECT NUMBER OF PARAMETERS: GeneratorXMI parse_matching <metamodel1> <model1> <metamodel2> <model2> <tracesFolder> <ids.txt>");
		    	String metamodel1 = args[1], model1 = args[2], metamodel2 = args[3], model2 = args[4], traceFolder = args[5], idsFile = args[6];				
				new GeneratorXMI().createTracesFromMarking(metamodel1, model1, metamodel2, model2, traceFolder, idsFile);				
		   	}
		   	else if (args[0].equals("parse_checkonly")) {
				if (args.length < 7) throw new Exception("INCORRECT NUMBER OF PARAMETERS: GeneratorXMI parse_checkonly <metamodel1> <model1> <metamodel2> <model2> <tracesFolder> <ids.txt>");
		    	String metamodel1 = args[1], model1 = args[2], metamodel2 = args[3], model2 = args[4], traceFolder = args[5], idsFile = args[6];				
				new GeneratorXMI().createTracesFromMarking(metamodel1, model1, metamodel2, model2, traceFolder, idsFile, true);				
		   	}		   		
		   	else
		   		throw new Exception("UNKNOWN OPERATION: GeneratorXMI <gen_marking | parse_marking | parse_traces> ...");		   		
		   		
		} 
		catch(IOException IOexception) {
			System.out.println("ERROR (IOException): " + IOexception.getMessage());
		}		
		catch (SAXException SAXexception) {
			System.out.println("ERROR (SAXException): " + SAXexception.getMessage());
		}
		catch (Throwable throwable) {
		   	throwable.printStackTrace();
		}
	}
}
