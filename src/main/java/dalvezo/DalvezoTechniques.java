/*
 * Integrates several chased inputs into one instance, and builds and uses an inverse of a schema
 * mapping to recover candidate source instances and what they share. invert splits each S-T tgd
 * into single-head tgds, inverts them and groups the results by head relation into disjunctive
 * sets. optimizeDisjunctiveSets and extend change those sets in place, with extend also adding
 * renamed relations and extra attributes to the inverse's target schema.
 * runAdaptedDisjunvtiveChase branches once per tgd of each disjunctive set to produce candidates,
 * and safeInstance reduces the candidates to one instance. The followUp methods build tgds and
 * BEgds that lead from the extended relations back to the origin relations.
 */
package dalvezo;

import atom.Atom;
import atom.EqualityAtom;
import atom.RelationalAtom;

import constraints.Constraint;
import constraints.STTgd;
import constraints.Tgd;

import fenbedor.TermMapping;

import instance.Instance;
import instance.OriginTag;
import instance.SchemaTag;

import io.SingleInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map.Entry;

import term.Term;
import term.Variable;
import term.VariableType;

/**
 * Has only static methods and keeps no state of its own, but extend, optimizeDisjunctiveSets,
 * runAdaptedDisjunvtiveChase and safeInstance change the maps or instances they are given.
 */
public final class DalvezoTechniques {

	/**
	 * Inputs that are not instances, or that carry any constraint other than an STTgd, are printed
	 * as skipped and add nothing. An empty list gives an empty instance with an empty schema.
	 */
	public static Instance dataIntegration(ArrayList<SingleInput> inputs) {
		
		// Results are kept in a HashSet, so results that are equal under Instance.equals count
		// once in the merged instance.
		HashSet<Instance> globalInstances = new HashSet<Instance>();
		Instance globalInstance = new Instance(OriginTag.INSTANCE);
		
		
		for (SingleInput input : inputs) {
			
			if (!input.getInstance().getOriginTag().equals(OriginTag.INSTANCE)) {
				System.out.println("DalveZo is defined only for instances. Input is skipped.\n");
				continue;
			}
			
			// allMatch is true on an empty stream, so an input with no constraints passes this
			// check.
			if (!input.getConstraints().stream().allMatch(constraint-> constraint instanceof STTgd)) {
				System.out.println("DalveZo is defined only for S-T TGDs. Input is skipped.\n");
				continue;
			}
			
			// indexOf finds the first equal element, and the printed label is that 1-based
			// position.
			System.out.println("-Input_"+(inputs.indexOf(input)+1)+":");
			System.out.println(input.getInstance());
			System.out.println("-Constraints_"+(inputs.indexOf(input)+1)+":");
			System.out.println(input.getConstraints());
			
			// Only the TARGET-tagged relations go into the global schema; a relation name seen
			// again in a later input replaces the earlier attribute map.
			globalInstance.getSchema().putAll(DalvezoUtil.getSchemaForSchemaTag(input.getInstance(), SchemaTag.TARGET));
			Instance resultInstance = DalvezoUtil.runChase(input);
			System.out.println("\n-Output"+(inputs.indexOf(input)+1)+":");
			System.out.println(resultInstance);
			
			
			globalInstances.add(resultInstance);	
		}
		
		
		// Called once on all the results together, before they are merged, so it sees every result
		// at the same time.
		DalvezoUtil.makeDisjunctNulls(globalInstances);
		
		globalInstances.forEach(instance -> globalInstance.getRelationalAtoms().addAll(instance.getRelationalAtoms()));
		
		
		return globalInstance;
	}
	

	/**
	 * Invert the Schema mapping in the default way
	 * 
	 * @param schemaMapping	the Schema Mapping to invert
	 * 
	 * @return The inverse Schema mapping
	 */
	public static InverseSchemaMapping invert(SchemaMapping schemaMapping) {

		LinkedHashSet<Constraint> normalizedSttgds = new LinkedHashSet<Constraint>();
		
		for (Constraint constraint : schemaMapping.getIntegrityConstraints()) {
			for (Atom headAtom : constraint.getHead()) {
				LinkedHashSet<RelationalAtom> newHead = new LinkedHashSet<RelationalAtom>();
				newHead.add((RelationalAtom) headAtom.copy());
				normalizedSttgds.add(new STTgd(((STTgd) constraint).copyBody(), newHead));
			}
		}

		HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets = new HashMap<String, LinkedHashSet<STTgd>>();

		for (Constraint constraint : normalizedSttgds) {
			
			// Each normalised tgd has exactly one head atom, so findAny returns it, and its
			// relation name is the grouping key.
			String headRelationName = constraint.getHead().stream().findAny().get().getName();
			if(disjunctiveSets.containsKey(headRelationName)) {
				// The set for a relation collects the inverses of every normalised tgd whose head
				// is that relation.
				disjunctiveSets.get(headRelationName).add(DalvezoUtil.invert(((STTgd) constraint)));
			}
			else {
				LinkedHashSet<STTgd> sttgds = new LinkedHashSet<STTgd>();
				sttgds.add(DalvezoUtil.invert(((STTgd) constraint)));
				disjunctiveSets.put(headRelationName, sttgds);
			}
		}


		// The two schemas are swapped, so the original target schema becomes the inverse's source
		// schema and the disjunctive-set keys can be looked up there.
		return new InverseSchemaMapping(schemaMapping.getTargetSchema(), schemaMapping.getSourceSchema(), disjunctiveSets);
	}

	/**
	 * Optimise the disjunctive sets
	 * 
	 * @param disjunctiveSets The disjunctiveSet to optimize
	 */
	public static void optimizeDisjunctiveSets(HashMap<String, LinkedHashSet<STTgd>> disjunctiveSets) {
		// Keys are collected first and removed afterwards, because removing from the map while
		// iterating its entrySet would throw ConcurrentModificationException.
		LinkedHashSet<String> toRemove = new LinkedHashSet<String>();

		for (Entry<String, LinkedHashSet<STTgd>> disjunctiveSet : disjunctiveSets.entrySet()) {
			if(DalvezoUtil.headRelationsIntersection(disjunctiveSet.getValue()).isEmpty()
					&& !DalvezoUtil.existsDisjunktiveSetWithRelationInIntersection(disjunctiveSet.getValue(), disjunctiveSets)){
				//Remove the disjunctive sets if they are not in conflict with anyone
				toRemove.add(disjunctiveSet.getKey());
			}
		}

		toRemove.forEach(relationName -> disjunctiveSets.remove(relationName));
	}

	/**
	 * Extend the inverse
	 * 
	 * @param inverse The inverse to extend
	 */
	public static void extend(InverseSchemaMapping inverse) {
		HashMap<String, LinkedHashSet<STTgd>> newDisjunctiveSets = new HashMap<String, LinkedHashSet<STTgd>>();
		
		//Extend the relation
		HashMap<String, LinkedHashMap<String, String>> originalTargetSchema = DalvezoUtil.copySchema(inverse.getTargetSchema());
		
		for (Entry<String, LinkedHashSet<STTgd>> disjunctiveSet : inverse.getDisjunctiveSets().entrySet()) {
			LinkedHashSet<STTgd> newDisjunctiveSet = new LinkedHashSet<STTgd>();
			
			for (STTgd sttgd : disjunctiveSet.getValue()) {
				STTgd newSttgd = new STTgd(sttgd.getBody(), new LinkedHashSet<RelationalAtom>());
				for (RelationalAtom atom : sttgd.getHead()) {
					String oldRelationName = atom.getRelationName();
					String newRelationName = DalvezoUtil.generateNewName(oldRelationName, originalTargetSchema);
					
					newSttgd.getHead().add(new RelationalAtom(newRelationName, atom.getTerms()));
					
	
					LinkedHashMap<String, String> newAttributeTypeMap = new LinkedHashMap<String, String>();
					
					// Precondition: each head relation must be in the target schema, or get()
					// returns null here. The new relation gets the same attributes and types, in
					// the same order.
					for (Entry<String, String> entry : inverse.getTargetSchema().get(oldRelationName).entrySet()) {
						newAttributeTypeMap.put(entry.getKey(), entry.getValue());
					}
					
					inverse.getTargetSchema().put(newRelationName, newAttributeTypeMap);
				}
				
				newDisjunctiveSet.add(newSttgd);
			}
			
			newDisjunctiveSets.put(disjunctiveSet.getKey(), newDisjunctiveSet);
		}
		
		inverse.getDisjunctiveSets().clear();
		inverse.getDisjunctiveSets().putAll(newDisjunctiveSets);
		
		
		
		//Find interesting attributes
		HashSet<String> allAttibutes  = new HashSet<String>();
		HashSet<String> interestingAttibutes  = new HashSet<String>();
		
		for (Entry<String, LinkedHashSet<STTgd>> disjunctiveSet : inverse.getDisjunctiveSets().entrySet()) {
			for (Entry<String, String> attributeTypeMap : inverse.getSourceSchema().get(disjunctiveSet.getKey()).entrySet()) {
				allAttibutes.add(attributeTypeMap.getKey());
			}
		}
		
		for (String attribute : allAttibutes) {
			boolean interesting = true;
			for (Entry<String, LinkedHashSet<STTgd>> disjunctiveSet : inverse.getDisjunctiveSets().entrySet()) {
				if(inverse.getSourceSchema().get(disjunctiveSet.getKey()).containsKey(attribute)) {
					ArrayList<String> schemaAttributeList = new ArrayList<String>();
					inverse.getSourceSchema().get(disjunctiveSet.getKey()).keySet().forEach(schemaAttribute ->schemaAttributeList.add(schemaAttribute));
					// The position comes from the schema's insertion order, which must match the
					// term order of the body atom.
					int termPosition = schemaAttributeList.indexOf(attribute);
					
					interesting = (disjunctiveSet.getValue().stream().anyMatch(sttgd -> {
						// Example: if the only tgd of a set has body S(x, c), attribute b at
						// position 1 gives the constant c, so b is not interesting.
						Term bodyTerm = sttgd.getBody().stream().findFirst().get().getTerms().get(termPosition);
						if(!bodyTerm.isVariable()) {
							return false;
						}
						else if(sttgd.getHead().stream().anyMatch(headAtom -> headAtom.getTerms().contains(bodyTerm))) {
							return false;
						}
						return true;
					}));
					
					if(!interesting) {
						break;
					}
					
				}
			}
			
			if(interesting) {
				interestingAttibutes.add(attribute);
			}
		}
		
		
		//Extend interesting attributes
		for (String attribute : interestingAttibutes) {
			for (Entry<String, LinkedHashSet<STTgd>> disjunctiveSet : inverse.getDisjunctiveSets().entrySet()) {
				if(inverse.getSourceSchema().get(disjunctiveSet.getKey()).containsKey(attribute)) {
					ArrayList<String> schemaAttributeList = new ArrayList<String>();
					inverse.getSourceSchema().get(disjunctiveSet.getKey()).keySet().forEach(schemaAttribute ->schemaAttributeList.add(schemaAttribute));
					int termPosition = schemaAttributeList.indexOf(attribute);
					
					for (STTgd sttgd : disjunctiveSet.getValue()) {
						RelationalAtom bodyAtom = sttgd.getBody().stream().findFirst().get();
						Term bodyTerm = bodyAtom.getTerms().get(termPosition);
						
						for (RelationalAtom atom : sttgd.getHead()) {
							if(!inverse.getTargetSchema().get(atom.getRelationName()).containsKey(attribute)) {
								 atom.getTerms().add(bodyTerm);
								 
								 
								 for (Entry<String, LinkedHashSet<STTgd>> innerDisjunctiveSet : inverse.getDisjunctiveSets().entrySet()) {
									for (STTgd innerSttgd : innerDisjunctiveSet.getValue()) {
										for (RelationalAtom innerAtom : innerSttgd.getHead()) {
											if(innerAtom.getRelationName().equals(atom.getRelationName())) {
												
												// The inner set's relation lacks the attribute, so
												// an existential term is added: an EXISTS copy of
												// the variable, or for a constant a fresh EXISTS
												// variable named after the attribute.
												if(!inverse.getSourceSchema().get(innerDisjunctiveSet.getKey()).containsKey(attribute)){
													if(bodyTerm.isVariable()) {
														Variable bodyTermCopy = new Variable(VariableType.EXISTS, ((Variable) bodyTerm).getIndexName(), ((Variable) bodyTerm).getIndex());
														if(!innerAtom.getTerms().contains(bodyTermCopy)) {
															innerAtom.getTerms().add(bodyTermCopy);
														}
													}
													else {
														ArrayList<Integer> existingIndices = new ArrayList<Integer>();
														innerSttgd.getHead().forEach(otherAtom ->
													 	otherAtom.getTerms().stream().filter(otherTerm -> otherTerm.isVariable()
													 			&&((Variable) otherTerm).getIndexName().equals(attribute))
													 	.forEach(otherTerm -> existingIndices.add(((Variable) otherTerm).getIndex())));
														
														// The new index is one more than the highest index
														// of head variables already named after the
														// attribute in this tgd: indices 1 and 3 sort to [3,
														// 1] and give 4, and none gives 1.
														int newIndex = 1;
														
														if(!existingIndices.isEmpty()) {
															Collections.sort(existingIndices, Collections.reverseOrder());
															newIndex = existingIndices.stream().findFirst().get()+1;
														}
														
														Variable newVariabel = new Variable(VariableType.EXISTS, attribute, newIndex);
														
														
														innerAtom.getTerms().add(newVariabel);
													}
													
												}
												else {
													// The inner set has the attribute as well, so its
													// own body term at that position is appended, but
													// only when both tgds read the same body relation
													// and the term is not already there.
													RelationalAtom innerBodyAtom = innerSttgd.getBody().stream().findFirst().get();
													Term innerBodyTerm = innerBodyAtom.getTerms().get(termPosition);
													if(bodyAtom.getRelationName().equals(innerBodyAtom.getRelationName()) &&
															atom.getRelationName().equals(innerAtom.getRelationName()) &&
															!innerAtom.getTerms().contains(innerBodyTerm)) {
														innerAtom.getTerms().add(innerBodyTerm);
													}
												}
											}
										}
									}
								 }
								 
								 // The new column's type is taken from the source schema of the
								 // outer set's relation.
								 String type = inverse.getSourceSchema().get(disjunctiveSet.getKey()).get(attribute);
								 inverse.getTargetSchema().get(atom.getRelationName()).put(attribute, type);
							}
							else {
								//Replace the S-nulls with the attribute mapping for the target schema relations
								 inverse.getTargetSchema().entrySet().stream()
									 .filter(schemaEntry -> schemaEntry.getKey().equals(atom.getRelationName()))
									 .forEach(schemaEntry -> {
										 ArrayList<String> attributes = new ArrayList<String>(schemaEntry.getValue().keySet());
										 // indexOf returns an int, so List.remove(int) removes by
										 // position; the remove followed by add at the same index
										 // replaces one term.
										 atom.getTerms().remove(attributes.indexOf(attribute));
										 atom.getTerms().add(attributes.indexOf(attribute), bodyTerm);
									 });
								 
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * Run the disjunctive chase on the inverse with the target instance
	 * 
	 * @param targetInstance The instance for the recovery
	 * @param inverse The inverse to use for the recovery
	 * 
	 * @return The set of candidate solutions
	 */
	public static LinkedHashSet<Instance> runAdaptedDisjunvtiveChase(Instance targetInstance, InverseSchemaMapping inverse) {
		// After the recursion, the atoms and schema entries of every relation named in the
		// inverse's source schema are removed from each candidate, so only the other relations
		// remain.
		LinkedHashSet<Instance> resultInstances = runAdaptedDisjunctiveChaseRec(targetInstance, inverse);
		
		for (Instance instance : resultInstances) {
			for (String key : inverse.getSourceSchema().keySet()) {
				instance.getRelationalAtoms().removeAll(instance.getRelationalAtomsBySchema(key));
				instance.getSchema().remove(key);
			}
		}
		
		return resultInstances;
	} 
	
	/**
	 * Takes one disjunctive set and chases the instance once for each of its tgds, each chase
	 * alone, which gives one branch per tgd. It then recurses on each branch with that set
	 * removed. Sets of size 2 and 3 give at most 6 candidates, or fewer when equal instances merge
	 * in the LinkedHashSet.
	 */
	static LinkedHashSet<Instance> runAdaptedDisjunctiveChaseRec(Instance instance, InverseSchemaMapping inverse) {
		LinkedHashSet<Instance> chaseResultInstances = new LinkedHashSet<Instance>();
		LinkedHashSet<Instance> resultInstances = new LinkedHashSet<Instance>();
		
		if (inverse.getDisjunctiveSets().isEmpty()) {
			resultInstances.add(instance);
			return resultInstances;
		}
		
		// HashMap iteration order decides which set is used first. Each level removes one set, so
		// all sets are applied along every branch.
		Entry<String, LinkedHashSet<STTgd>> disjunctiveSet = inverse.getDisjunctiveSets().entrySet().stream().findFirst().get();
		String disjunctiveSetRelation = disjunctiveSet.getKey();
		LinkedHashSet<STTgd> sttgds = disjunctiveSet.getValue();
		
		for (STTgd sttgd : sttgds) {
			LinkedHashSet<Constraint> constraints = new LinkedHashSet<Constraint>();
			constraints.add(new Tgd(sttgd.getBody(), sttgd.getHead()));
			
			
			chaseResultInstances.add(DalvezoUtil.runChase(new SingleInput(instance, constraints)));
		}
		
		// Removal happens on a copy, so the caller's inverse and the sibling branches keep their
		// sets.
		HashMap<String, LinkedHashSet<STTgd>> disjunctiveSetsCopy = DalvezoUtil.copyDisjunktiveSets(inverse.getDisjunctiveSets());
		disjunctiveSetsCopy.remove(disjunctiveSetRelation);

		// The recursion reads only the disjunctive sets of this object.
		InverseSchemaMapping inverseCopy = new InverseSchemaMapping(inverse.getSourceSchema(), inverse.getSourceSchema(), disjunctiveSetsCopy);

		for (Instance chaseResultInstance : chaseResultInstances) {
			resultInstances.addAll(runAdaptedDisjunctiveChaseRec(chaseResultInstance, inverseCopy));
		}
		
		return resultInstances;
	}

	/**
	 * Find the certain answers from the candidate solutions.
	 * 
	 * @param instances 				The set of candidate solutions
	 * 
	 * @return The certain answers
	 */
	public static Instance safeInstance(LinkedHashSet<Instance> instances) {
		// Each pass rebuilds the result from the atoms of the first candidate. An atom is kept
		// only if every other candidate has an atom it can be matched with while extending the
		// term mappings. When a pass finds an atom to remove, it records it, removes it from its
		// candidate, and starts a new pass. With no candidates the result is empty and the loop
		// ends after one pass.
		Instance resultInstance = new Instance(OriginTag.INSTANCE);
		
		// The mapping set is created outside the loop, so mappings added in one pass are still
		// there in later passes.
		HashSet<TermMapping> fenbedor = new HashSet<TermMapping>();
		
		boolean breakWhile = true;
		do {
			breakWhile = true;
			
			// Placeholders, read only when a pass sets breakWhile to false, which also assigns
			// both of them.
			RelationalAtom toRemove = new RelationalAtom();
			Instance instanceForRemove = new Instance(OriginTag.INSTANCE);
			
			resultInstance = new Instance(OriginTag.INSTANCE);
			if (instances.size() > 0) {

				Instance firstInstance = instances.stream().findFirst().get();
				
				DalvezoUtil.makeDisjunctNulls(instances);
				
				loop1:
				for (RelationalAtom outerAtom : firstInstance.getRelationalAtoms()) {
					
					RelationalAtom mappedOuterAtom = DalvezoUtil.applyTermMappings(outerAtom, fenbedor);
					
					for (Instance instance : instances) {
						// Candidates equal to the first one are skipped as well as the first
						// itself.
						if (!instance.equals(firstInstance)) {
							boolean found = false;
							for (RelationalAtom innerAtom : instance.getRelationalAtoms()) {
								// These two checks run before the expansion attempts, so an atom
								// with conflicting nulls is removed instead of being mapped.
								if(outerAtom.hasFenbedorTo(innerAtom) && DalvezoUtil.hasConflictingNulls(outerAtom, fenbedor)) {
									toRemove = outerAtom;
									instanceForRemove = firstInstance;
									breakWhile = false;
									DalvezoUtil.addTermMapping(fenbedor, outerAtom, innerAtom);
									break loop1;
								}
								else if(innerAtom.hasFenbedorTo(outerAtom) && DalvezoUtil.hasConflictingNulls(innerAtom, fenbedor)) {
									toRemove = innerAtom;
									instanceForRemove = instance;
									breakWhile = false;
									DalvezoUtil.addTermMapping(fenbedor, innerAtom, outerAtom);
									break loop1;
								}

								RelationalAtom mappedInnerAtom = DalvezoUtil.applyTermMappings(innerAtom, fenbedor);

								// found does not stop the loop over inner atoms, so later inner
								// atoms can still add mappings or start a removal.
								if(DalvezoUtil.fenbedorIsExpandable(fenbedor,outerAtom, innerAtom)) {
									DalvezoUtil.addTermMapping(fenbedor,mappedOuterAtom,mappedInnerAtom);
									found = true;
								}
								else if(DalvezoUtil.fenbedorIsExpandable(fenbedor,innerAtom, outerAtom)) {
									DalvezoUtil.addTermMapping(fenbedor,mappedInnerAtom,mappedOuterAtom);
									found = true;
								}
								else if(outerAtom.hasFenbedorTo(innerAtom)) {
									toRemove = outerAtom;
									instanceForRemove = firstInstance;
									breakWhile = false;
									DalvezoUtil.addTermMapping(fenbedor, outerAtom, innerAtom);
									break loop1;
								}
								else if(innerAtom.hasFenbedorTo(outerAtom)) {
									toRemove = innerAtom;
									instanceForRemove = instance;
									breakWhile = false;
									DalvezoUtil.addTermMapping(fenbedor, innerAtom, outerAtom);
									break loop1;
								}
							}

							// No atom of this candidate matched, so the outer atom is left out of
							// the result.
							if(!found) {
								continue loop1;
							}
						}
					}

					
					// With a single candidate the inner loop has nothing to compare, and every
					// atom is added with the mappings applied.
					resultInstance.getRelationalAtoms().add(DalvezoUtil.applyTermMappings(outerAtom, fenbedor));
				}


				// Only a pass with no removal finishes the loop; its result has the mappings
				// applied once more, to the whole instance.
				if(breakWhile) {
					resultInstance = DalvezoUtil.applyTermMappings(resultInstance, fenbedor);
				}
				else {
					

					for (Instance instance : instances) {
						// The atom is removed from every candidate equal to the recorded one.
						if(instance.equals(instanceForRemove)) {
							 instance.getRelationalAtoms().remove(toRemove);
						}
					}

				}
			}

		} while (!breakWhile);

		return resultInstance;
	}



	/**
	 * Each relation present only in the extended schema yields one tgd from it to the origin
	 * relation. Body and head variables are built from attribute name and index 1, so a shared
	 * attribute name connects them. Example: extended R1(a,b,c) and origin R(a,b) give
	 * R1(a₁,b₁,c₁) → R(a₁,b₁).
	 */
	public static LinkedHashSet<Constraint> followUpTgds(HashMap<String, LinkedHashMap<String, String>> originSchema, HashMap<String, LinkedHashMap<String, String>> extendedSchema, HashMap<String, LinkedHashSet<String>> relationKeyAttribtes){
		LinkedHashSet<Constraint> followUpTgds = new LinkedHashSet<Constraint>();

		for (Entry<String, LinkedHashMap<String, String>> extendedSchemaEntry : extendedSchema.entrySet()) {
			if(!originSchema.containsKey(extendedSchemaEntry.getKey())){
				String extendedRelationName = extendedSchemaEntry.getKey();
				ArrayList<String> extendedAttributes = new ArrayList<String>(extendedSchemaEntry.getValue().keySet());

				LinkedHashSet<RelationalAtom> tgdBody = new LinkedHashSet<RelationalAtom>();
				RelationalAtom tgdBodyAtom = new RelationalAtom(extendedRelationName);
				for (String attribut : extendedAttributes) {
					tgdBodyAtom.getTerms().add(new Variable(VariableType.FOR_ALL, attribut, 1));
				}
				tgdBody.add(tgdBodyAtom);

				//The origin relation name is the extended name without its last character
				String originRelationName = extendedRelationName.substring(0, (extendedRelationName.length() - 1));
				// Precondition: the shortened name must be a relation of originSchema, or get()
				// returns null here.
				ArrayList<String> originAttributes = new ArrayList<String>(originSchema.get(originRelationName).keySet());

				LinkedHashSet<RelationalAtom> tgdHead = new LinkedHashSet<RelationalAtom>();
				RelationalAtom tgdHeadAtom = new RelationalAtom(originRelationName);
				for (String attribut : originAttributes) {
					tgdHeadAtom.getTerms().add(new Variable(VariableType.FOR_ALL, attribut, 1));
				}
				tgdHead.add(tgdHeadAtom);

				followUpTgds.add(new Tgd(tgdBody, tgdHead));
			}
		}

		return followUpTgds;
	}

	/**
	 * For each extended-only relation whose origin has a non-key attribute, this builds one BEgd
	 * over two atoms of the origin relation. Key attributes share index 1 in both atoms, and each
	 * non-key attribute gets index 1 in the first and 2 in the second, plus an equality between
	 * the two. Example: R(k,v) with key {k} gives R(k₁,v₁), R(k₁,v₂) → v₁ = v₂.
	 */
	public static LinkedHashSet<Constraint> followUpBEgds(HashMap<String, LinkedHashMap<String, String>> originSchema, HashMap<String, LinkedHashMap<String, String>> extendedSchema, HashMap<String, LinkedHashSet<String>> relationKeyAttribtes){
		LinkedHashSet<Constraint> followUpBEgds = new LinkedHashSet<Constraint>();

		for (Entry<String, LinkedHashMap<String, String>> extendedSchemaEntry : extendedSchema.entrySet()) {

			if(!originSchema.containsKey(extendedSchemaEntry.getKey())){

				String extendedRelationName = extendedSchemaEntry.getKey();
				String originRelationName = extendedRelationName.substring(0, (extendedRelationName.length() - 1));
				ArrayList<String> originAttributes = new ArrayList<String>(originSchema.get(originRelationName).keySet());
				LinkedHashSet<String> keyAttributes = relationKeyAttribtes.get(originRelationName);

				//Only relations with non-key attributes need an equality constraint
				if(!(originAttributes.size() <= keyAttributes.size())){
					LinkedHashSet<RelationalAtom> bEgdBody = new LinkedHashSet<RelationalAtom>();
					RelationalAtom bEgdBodyAtom1 = new RelationalAtom(originRelationName);
					RelationalAtom bEgdBodyAtom2 = new RelationalAtom(originRelationName);

					LinkedHashSet<EqualityAtom> bEgdHead = new LinkedHashSet<EqualityAtom>();

					for (int i = 0; i < originAttributes.size(); i++) {
						String attribute = originAttributes.get(i);

						if(keyAttributes.contains(attribute)){
							bEgdBodyAtom1.getTerms().add(new Variable(VariableType.FOR_ALL, attribute, 1));
							bEgdBodyAtom2.getTerms().add(new Variable(VariableType.FOR_ALL, attribute, 1));

						}
						else{
							bEgdBodyAtom1.getTerms().add(new Variable(VariableType.FOR_ALL, attribute, 1));
							bEgdBodyAtom2.getTerms().add(new Variable(VariableType.FOR_ALL, attribute, 2));

							bEgdHead.add(new EqualityAtom(new Variable(VariableType.FOR_ALL, attribute, 1),
									new Variable(VariableType.FOR_ALL, attribute, 2)));
						}
					}

					bEgdBody.add(bEgdBodyAtom1);
					bEgdBody.add(bEgdBodyAtom2);

					followUpBEgds.add(new BEgd(bEgdBody, bEgdHead));

				}
			}
		}

		return followUpBEgds;
	}

}
