package cpn;

import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EReferenceImpl;

// Names of the CPN places of associations, and of their roles, seen from one end (the reference)
public class Utils {

	/**
	 * The class that declares the reference, which is the association end it starts from.
	 */
	public static String getSourceClass(EReferenceImpl reference) {
		return reference.getEContainingClass().getName();
	}

	public static String getTargetClass(EReferenceImpl reference) {
		return reference.getEReferenceType().getName();
	}

	public static String getTargetRole(EReferenceImpl reference) {
		return reference.getName();
	}

	/**
	 * With no opposite, the role is the source class name with a lowercase first letter, e.g.
	 * "Package" gives "package".
	 */
	public static String getSourceRole(EReferenceImpl reference) {
		EReference opposite = reference.getEOpposite();
		if (opposite != null) return opposite.getName();
		String source = getSourceClass(reference);
		return source.substring(0, 1).toLowerCase() + source.substring(1);
	}

	// SourceClass_sourceRole_TargetClass_targetRole; both ends of a bidirectional association give the same name
	public static String composeAssociationName(EReferenceImpl reference) {
		String source = getSourceClass(reference) + "_" + getSourceRole(reference);
		String target = getTargetClass(reference) + "_" + getTargetRole(reference);
		// Both ends are put in order so they give one name: from Package.classes,
		// "Package_package" sorts after "Class_classes", giving "Class_classes_Package_package".
		if (reference.getEOpposite() != null && source.compareTo(target) > 0) return target + "_" + source;
		return source + "_" + target;
	}
}
