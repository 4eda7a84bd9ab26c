/*
 * Tracks the fields of the class being combined. As field actions arrive, it disables those that
 * duplicate a known field and renames those whose name is taken. Test and helper method actions
 * then have their field references rewritten through the rename map. Since that map is read at
 * method time, a field action must be visited before the methods that use the field. initialize
 * seeds the state from the first type, and reset clears only the rename map, keeping the known
 * fields and names.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.resolution.NodeCopier;
import com.zalviren.combiner.combine.visitors.FieldReferenceRenamer;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Drops new fields that duplicate an existing field and renames new fields
 * whose name is already taken, updating the references in test and helper
 * methods accordingly.
 */
public class FieldRenamer implements TestRewriter {

	/**
	 * LinkedHashSet relies on node equality, so two declarations with identical text share a
	 * single entry.
	 */
	private final Set<FieldDeclaration> fields = new LinkedHashSet<>();
	/**
	 * Every name taken so far, including generated ones, is what the name generator must avoid.
	 */
	private final Set<String> fieldNames = new LinkedHashSet<>();
	/**
	 * Maps an original field name to the name used in the output. Field actions fill it and method
	 * actions read it.
	 */
	private final Map<String, String> renamedFields = new LinkedHashMap<>();
	/**
	 * A later field with the same name replaces the earlier entry.
	 */
	private final Map<String, FieldDeclaration> fieldsByName = new LinkedHashMap<>();
	private final NamingStrategy nameGenerator;

	public FieldRenamer(NamingStrategy nameGenerator) {
		this.nameGenerator = nameGenerator;
	}

	@Override
	public final void initialize(CompilationUnit compilationUnit) {
		if(compilationUnit.getTypes().isEmpty())
			return;

		// Only the first variable of each declaration is indexed, so "int a, b;" registers only
		// "a".
		fields.addAll(new LinkedHashSet<>(compilationUnit.getType(0).getFields()));
		fieldNames.addAll(
			fields.stream()
				.map(field -> field.getVariable(0).getNameAsString())
				.collect(Collectors.toList())
		);
		for(FieldDeclaration field: fields)
			fieldsByName.put(field.getVariable(0).getNameAsString(), field);
	}

	@Override
	public final CompilationUnit transform(CompilationUnit compilationUnit) {
		return compilationUnit; // Nothing to do here
	}

	@Override
	public void reset() {
		renamedFields.clear();
	}

	@Override
	public final ChangeSetAction visit(BasicCodeGenerationLocation location, ChangeSetAction action) {
		switch (location.getUnderlyingLocation()) {
			case FIELD:
				assert action.getNode() instanceof FieldDeclaration
					: "Expected a FieldDeclaration node for FIELD location";

				FieldDeclaration field = (FieldDeclaration)action.getNode();
				String originalName = field.getVariable(0).getNameAsString();

				FieldDeclaration overlappingField = null;
				String overlappingName = null;
				for(FieldDeclaration existingField: fields) {
					FieldDeclaration current = field;
					FieldDeclaration other = existingField;

					// Two fields are duplicates if their type, annotations and
					// initializer are equal
					current = NodeCopier.copy(current);
					other = NodeCopier.copy(other);
					// Names are not compared, so "int y = 1;" duplicates "int x = 1;" when their
					// annotations match.
					boolean duplicateField =
						Objects.equals(current.getVariable(0).getType(), other.getVariable(0).getType())
							&& Objects.equals(current.getAnnotations(), other.getAnnotations())
							&& Objects.equals(current.getVariable(0).getInitializer(), other.getVariable(0).getInitializer());
					if(duplicateField) {
						overlappingField = existingField;
						overlappingName = existingField.getVariable(0).getNameAsString();
						break;
					}
				}

				// Checked before this field's own name is added further down.
				boolean usedName = fieldNames.contains(originalName);
				// A field already in the set (this node, not one of the same text, which the set's
				// equality matches) is not renamed or dropped again.
				boolean renameField = fields.stream().noneMatch(seen -> seen == field);
				// A duplicate takes the existing field's name and is disabled. For example, a new
				// y matching an existing x records y to x, so methods that use y end up pointing
				// at x.
				if(overlappingField != null && renameField) {
					if(!originalName.equals(overlappingName)) {
						renamedFields.put(originalName, overlappingName);
						field.getVariable(0).setName(overlappingName);
					}
					action.setEnabled(false);
				}
				else if(renameField && usedName) {
					// The name is taken but the field is not a duplicate, so the generator picks a
					// name that is not yet in fieldNames.
					String newName = nameGenerator.uniqueName(originalName, fieldNames);
					renamedFields.put(originalName, newName);
					field.getVariable(0).setName(newName);
				}

				// The updated name, in case it was renamed
				String updatedName = field.getVariable(0).getNameAsString();
				// A disabled field is still recorded, so later fields are checked against it too.
				fieldNames.add(updatedName);
				fieldsByName.put(updatedName, field);
				fields.add(field);
				break;

			case TEST_METHOD:
			case HELPER_METHOD:
				// With no renames recorded, method bodies are left as they are.
				if(!renamedFields.isEmpty()) {
					assert action.getNode() instanceof MethodDeclaration
						: "Expected a MethodDeclaration node for TEST_METHOD location";

					MethodDeclaration methodDeclaration = (MethodDeclaration)action.getNode();
					methodDeclaration.accept(new FieldReferenceRenamer(fieldsByName, renamedFields), null);
				}
				break;
			default:
				break;
		}
		return action;
	}
}
