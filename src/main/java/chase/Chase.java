/*
 * Runs a chase that applies tgds, egds and BEgds to an instance round by round until a round
 * yields no new facts or the thread is interrupted, returning the result, or an empty instance
 * with the same origin tag if an egd is violated. Each round, processIntegrityConstraints walks
 * the constraints, processTriggers recomputes triggers over the current atoms plus this round's
 * derived ones, and processTrigger sends active triggers to applyTgd, applyEgd or applyBEgd. Tgds
 * add atoms to newInstance, while egds and BEgds grow fenbedorCacheForEGDs, a set of term mappings
 * that is reapplied to the instances before triggers are recomputed and when updateInstances folds
 * a round in. Fresh nulls, existential variables and provenance ids are numbered by per-attribute
 * and per-relation counters that chase() resets first.
 */
package chase;

import atom.EqualityAtom;
import atom.ProvenanceInformation;
import atom.RelationalAtom;

import constraints.Constraint;
import constraints.Egd;
import constraints.ScopeType;
import constraints.Tgd;

import dalvezo.BEgd;

import fenbedor.Fenbedor;
import fenbedor.TermMapping;

import instance.Instance;
import instance.OriginTag;

import io.ChateauLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.util.Pair;

import term.Null;
import term.Term;
import term.Variable;
import term.VariableType;

public class Chase {

	/**
	 * Instance being chased; updateInstances replaces it with a remapped copy at the end of each
	 * round, and chase() returns it.
	 */
	private Instance currentInstance;
	/**
	 * Constraints in insertion order, which decides which constraint sees a round's atoms first.
	 */
	private LinkedHashSet<Constraint> integrityConstraints;
	/**
	 * Next number per attribute name, used to name fresh nulls and existential variables;
	 * relations that share an attribute name share one counter.
	 */
	private HashMap<String, Integer> nullCounter;
	/**
	 * Next provenance id number per relation name.
	 */
	private HashMap<String, Integer> provenanceIDCounter;
	/**
	 * Atoms that were new in the last round; a trigger is processed only if it touches one of
	 * them, and the chase stops once this is empty.
	 */
	private Instance newFacts;
	/**
	 * Atoms derived by tgds in the current round; a fresh empty instance is built for it at the
	 * start of every round.
	 */
	private Instance newInstance;
	/**
	 * Working copy of currentInstance for the current round; newInstance's atoms are added to it,
	 * and the egd cache is reapplied to it after each egd or BEgd head equality.
	 */
	private Instance instanceWithNewFacts;
	/**
	 * Term mappings gathered from egds and BEgds over all rounds of one run, applied to instances
	 * to merge equated terms.
	 */
	private Fenbedor fenbedorCacheForEGDs;
	/**
	 * When true, each tgd result gets a provenance id plus where and why provenance; it is read on
	 * every tgd application.
	 */
	public boolean calculateProvenance;

	public Chase(Instance instance, LinkedHashSet<Constraint> integrityConstraints) {
		this.currentInstance = instance;
		this.integrityConstraints = integrityConstraints;
	}

	/**
	 * With both source-scoped and target-scoped constraints present, the target constraints chase
	 * the result of the source chase, so they see everything the source constraints derived;
	 * constraints of any other scope type are passed to neither run. Otherwise a single chase runs
	 * with the whole set.
	 */
	public static Instance chase(Instance instance, LinkedHashSet<Constraint> integrityConstraints) {
		LinkedHashSet<Constraint> sourceConstraints = integrityConstraints.stream()
				.filter(constraint -> constraint.getScopeType() == ScopeType.SOURCE)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		LinkedHashSet<Constraint> targetConstraints = integrityConstraints.stream()
				.filter(constraint -> constraint.getScopeType() == ScopeType.TARGET)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (sourceConstraints.size() != 0 && targetConstraints.size() != 0) {
			Instance sourceResult = new Chase(instance, sourceConstraints).chase();
			return new Chase(sourceResult, targetConstraints).chase();
		} else {
			return new Chase(instance, integrityConstraints).chase();

		}
	}

	/**
	 * Every input atom counts as new in the first round, so every trigger gets considered. After
	 * success, an INSTANCE-tagged result has its source relations removed by ChaseUtil; after
	 * failure, only the origin tag survives.
	 */
	public Instance chase() {
		initializeNullCounter();
		initializeProvenanceCounter();
		this.newFacts = new Instance(this.currentInstance);
		boolean success = chaseMainLoop();
		if (success) {
			if (currentInstance.getOriginTag().equals(OriginTag.INSTANCE)) {
				ChaseUtil.removeSourceRelationsFrom(currentInstance);
			}
		} else {
			currentInstance = new Instance(currentInstance.getOriginTag());
		}

		return currentInstance;
	}

	/**
	 * Every attribute starts at 0, and updateNullCounter increments before each fresh term is
	 * made, so the counter is at least 1 when a fresh term is created.
	 */
	private void initializeNullCounter() {
		ChateauLogger.log(Level.INFO, "Starting pre-setup");
		this.nullCounter = new HashMap<>();

		this.currentInstance.getSchema().values()
				.forEach(attibuteTypeMap -> attibuteTypeMap.keySet().forEach(attributeName -> {
					this.nullCounter.put(attributeName, 0);
				}));
		ChateauLogger.log(Level.INFO, "Finished pre-setup.");
	}

	/**
	 * Starting at 1 means the first derived atom of relation R gets the id R_1.
	 */
	private void initializeProvenanceCounter() {
		this.provenanceIDCounter = new HashMap<>();
		for (String relation : this.currentInstance.getSchema().keySet()) {
			this.provenanceIDCounter.put(relation, 1);
		}

	}

	/**
	 * Returns false at the first round with an egd violation and leaves that round unmerged.
	 * Thread.interrupted() also clears the interrupt flag, so an interrupt ends the loop only
	 * once.
	 */
	private boolean chaseMainLoop() {
		boolean success = true;

		HashMap<String, LinkedHashMap<String, String>> schema = this.currentInstance.getSchema();
		OriginTag originTag = this.currentInstance.getOriginTag();
		// Created once per run, so mappings found in earlier rounds keep applying in later ones.
		fenbedorCacheForEGDs = new Fenbedor();
		while (!this.newFacts.getRelationalAtoms().isEmpty() && !Thread.interrupted()) {
			this.newInstance = new Instance(schema, originTag);
			this.instanceWithNewFacts = new Instance(this.currentInstance);

			boolean stepSuccess = processIntegrityConstraints();
			if (!stepSuccess) {
				success = false;
				break;
			} else {
				updateInstances();
			}
		}
		return success;
	}

	/**
	 * The order matters. This round's atoms are merged and mapped, and the old atoms are
	 * subtracted to get the next newFacts, before currentInstance absorbs them. Subtracting after
	 * that would always leave newFacts empty and end the chase.
	 */
	private void updateInstances() {
		this.instanceWithNewFacts.getRelationalAtoms().addAll(this.newInstance.getRelationalAtoms());
		this.newFacts = fenbedorCacheForEGDs.applyMappingsTo(this.instanceWithNewFacts);
		this.newFacts.getRelationalAtoms().removeAll(this.currentInstance.getRelationalAtoms());
		this.currentInstance = fenbedorCacheForEGDs.applyMappingsTo(this.currentInstance);
		this.currentInstance.getRelationalAtoms().addAll(this.newFacts.getRelationalAtoms());
		
		// For every origin atom, a copy is rebuilt from its name and terms alone; every current
		// atom equal to such a copy under RelationalAtom.equals is then removed.
		LinkedHashSet<RelationalAtom> duplicateOriginNewAtoms = new LinkedHashSet<>();
		this.currentInstance.getRelationalAtoms().stream().filter(atom -> atom.isOrigin()
				&& this.currentInstance.getRelationalAtoms().contains(new RelationalAtom(atom.getName(), atom.getTerms())))
				.forEach(atom -> duplicateOriginNewAtoms.add(new RelationalAtom(atom.getName(), atom.getTerms())));

		this.currentInstance.getRelationalAtoms().removeAll(duplicateOriginNewAtoms);
		// For queries, the head atoms are also rewritten by the egd cache so they name the merged
		// terms.
		if (currentInstance.getOriginTag().equals(OriginTag.QUERY)) {
			LinkedHashSet<RelationalAtom> mappedHeadAtoms = new LinkedHashSet<>();
			this.currentInstance.getHeadAtoms().forEach(atom -> mappedHeadAtoms.add(fenbedorCacheForEGDs.applyMappingsTo(atom)));
			this.currentInstance.setHeadAtoms(mappedHeadAtoms);
		}
	}

	/**
	 * With both source and target constraints present, every source constraint is tried before any
	 * target constraint; each loop stops at its first failure, and the round fails if either loop
	 * failed. Otherwise the constraints run in set order and the first failure ends the round.
	 */
	private boolean processIntegrityConstraints() {
		boolean success = true;

		LinkedHashSet<Constraint> sourceConstraints = this.integrityConstraints.stream()
				.filter(constraint -> constraint.getScopeType() == ScopeType.SOURCE)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		LinkedHashSet<Constraint> targetConstraints = this.integrityConstraints.stream()
				.filter(constraint -> constraint.getScopeType() == ScopeType.TARGET)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (sourceConstraints.size() != 0 && targetConstraints.size() != 0) {
			for (Constraint constraint : sourceConstraints) {
				boolean stepSuccess = processIntegrityConstraint(constraint);
				if (!stepSuccess) {
					success = false;
					break;
				}
			}
			for (Constraint constraint : targetConstraints) {
				boolean stepSuccess = processIntegrityConstraint(constraint);
				if (!stepSuccess) {
					success = false;
					break;
				}
			}
		} else {
			for (Constraint constraint : this.integrityConstraints) {
				boolean stepSuccess = processIntegrityConstraint(constraint);
				if (!stepSuccess) {
					success = false;
					break;
				}
			}
		}

		return success;

	}

	private boolean processIntegrityConstraint(Constraint constraint) {
		ChateauLogger.log(Level.INFO, "Checking integrity constraint " + constraint.toString());

		// Folds in atoms derived by earlier constraints of this round, so this constraint's
		// triggers and activity checks can use them.
		this.instanceWithNewFacts.getRelationalAtoms().addAll(this.newInstance.getRelationalAtoms());

		return processTriggers(constraint);
	}

	/**
	 * A tgd application (code 1) changes newInstance, so the pass breaks and the triggers are
	 * recomputed; a violated egd (code 2) returns false at once. The loop ends after a full pass
	 * with no tgd applied. For example, codes 0,1 give a sum of 1 and another pass; a pass of
	 * 0,0,0 gives a sum of 0 and ends the loop.
	 */
	private boolean processTriggers(Constraint constraint) {
		int resultCode = 0;
		int resultCodeSum;

		do {
			resultCodeSum = 0;
			ChateauLogger.log(Level.INFO, "Recalculating triggers for new instance...");

			// Triggers are matched against the current atoms after egd merges, plus this round's
			// derived atoms.
			Instance oldInstance = fenbedorCacheForEGDs.applyMappingsTo(this.currentInstance);
			Instance mergedInstance = Instance.merge(oldInstance, this.newInstance);
			LinkedHashSet<Fenbedor> triggers = ChaseUtil.generateTriggers(mergedInstance, constraint);

			for (Fenbedor trigger : triggers) {
				// ChaseUtil decides whether the trigger uses a fact that was new in the last
				// round; if not, the trigger is skipped.
				if (!ChaseUtil.constraintIntersectsNewFacts(constraint, trigger, this.newFacts)) {
					continue;
				}

				resultCode = processTrigger(constraint, trigger);
				resultCodeSum += resultCode;

				if (resultCode == 2) {
					return false;
				} else if (resultCode == 1) {
					break;
				}

			}

		} while (resultCodeSum != 0);

		// Code 2 has already returned, so reaching here means no egd was violated.
		return resultCode < 2;
	}

	// Result codes: 0 = nothing added, 1 = tgd applied, 2 = egd violated
	private int processTrigger(Constraint constraint, Fenbedor trigger) {

		// Rechecks the trigger on the working copy, which carries this round's egd merges; a
		// trigger that no longer holds there yields 0.
		Instance mergedInstance = Instance.merge(this.instanceWithNewFacts, this.newInstance);
		if (!trigger.isTriggerFor(mergedInstance, constraint)) {
			return 0;
		}

		ChateauLogger.log(Level.INFO, "Identified trigger " + trigger);

		if (trigger.isActiveTriggerFor(mergedInstance, constraint)) {
			ChateauLogger.log(Level.INFO, "Identified active Trigger " + trigger);

			if (constraint instanceof Tgd) {
				Tgd tgd = (Tgd) constraint;
				applyTgd(tgd, trigger);
				return 1;
			} else if (constraint instanceof BEgd) {
				BEgd bEgd = (BEgd) constraint;
				applyBEgd(bEgd, trigger);
			} else {
				// Any constraint that is neither a tgd nor a BEgd is treated as an egd.
				Egd egd = (Egd) constraint;
				if (!applyEgd(egd, trigger)) {
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Head atoms are built with tempFenbedor, which is made from the trigger and extended with
	 * fresh mappings for existential variables; the same tempFenbedor serves every head atom of
	 * this tgd.
	 */
	private void applyTgd(Tgd tgd, Fenbedor fenbedor) {
		ChateauLogger.log(Level.INFO, "Applying fenbedor to tgd...");
		Fenbedor tempFenbedor = new Fenbedor(fenbedor);
		for (RelationalAtom relationalHeadAtom : tgd.getHead()) {
			ChateauLogger.log(Level.INFO, "Applying Mappings: " + fenbedor.getTermMappings());

			addTermMappingsForExistentialVariable(tempFenbedor, relationalHeadAtom);
			RelationalAtom newAtom = tempFenbedor.applyMappingsTo(relationalHeadAtom);
			newAtom = tempFenbedor.applyComparisons(tgd, newAtom);

			// With provenance on, calculateProvenance adds the atom itself, or merges the
			// provenance into an equal atom already derived this round.
			if (calculateProvenance) {
				calculateProvenance(tempFenbedor, relationalHeadAtom, newAtom);
			} else {
				this.newInstance.addRelationalAtom(newAtom);
			}

			ChateauLogger.log(Level.INFO, "Added new relational atom: " + newAtom.toString());
		}
	}

	/**
	 * Uses only the mappings that record the atom and position of their target term.
	 */
	private void calculateProvenance(Fenbedor tempFenbedor, RelationalAtom relationalHeadAtom,
			RelationalAtom newAtom) {
		String newAtomName = newAtom.getRelationName();
		// The id is the relation name, an underscore and the counter, e.g. R_3 for the third R
		// atom. The counter is bumped even when an equal atom already exists and this id goes
		// unused.
		String provenanceId = newAtomName + "_" + provenanceIDCounter.get(newAtomName);
		ChaseUtil.incrementCounter(this.provenanceIDCounter, newAtomName);

		LinkedHashSet<String> whereTupleProvenance = new LinkedHashSet<>();
		LinkedHashSet<String> whereRelationsProvenance = new LinkedHashSet<>();
		ArrayList<String> whyProvenance = new ArrayList<>();

		// where tuple and relation provenance
		for (Term headTerm : relationalHeadAtom.getTerms()) {
			// only mappings that know the atom and position of their target term
			for (TermMapping mapping : tempFenbedor.getTermMappings().stream()
					.filter(mapping -> mapping.getTargetTermRelationPosition() != null).collect(Collectors.toList())) {
				// look for mappings from the head terms of the new atom to its body
				if (mapping.getSource().equals(headTerm)) {
					// indexOf gives the first position of the head term, so a term repeated in the
					// head is compared only at its first position.
					int termIndex = relationalHeadAtom.getTerms().indexOf(headTerm);
					// if the mapping terminates in the new atom
					if (mapping.getTarget().equals(newAtom.getTerms().get(termIndex))) {
						// Records the id and relation of the atom that the mapped term was taken
						// from.
						whereTupleProvenance.add(
								mapping.getTargetTermRelationPosition().getKey().getProvInfo()
										.getId());
						whereRelationsProvenance.add(
								mapping.getTargetTermRelationPosition().getKey().getRelationName());
					}
				}
			}
		}

		// why provenance (how)
		LinkedHashSet<Pair<RelationalAtom, RelationalAtom>> howProvenanceHelper = new LinkedHashSet<>();
		// Pairs of source and target atoms are deduplicated first, and then each pair's target
		// atom id is appended, so one id can appear once for each distinct source atom paired with
		// it.
		tempFenbedor.getTermMappings().stream()
				.filter(mapping -> mapping.getTargetTermRelationPosition() != null)
				.forEach(mapping -> howProvenanceHelper.add(new Pair<>(
						mapping.getSourceTermRelationPosition().getKey(),
						mapping.getTargetTermRelationPosition().getKey())));
		
		howProvenanceHelper.stream()
		.forEach(pair -> whyProvenance.add(pair.getValue().getProvInfo().getId()));
		

		// add new provenance information
		if (newInstance.getRelationalAtoms().contains(newAtom)) {
			newInstance.getRelationalAtoms().stream()
					.filter(atom -> atom.equals(newAtom))
					.forEach(atom -> {
						atom.getProvInfo().getWhyProvenance().add(whyProvenance);
						atom.getProvInfo().getWhereTupleProvenance().addAll(whereTupleProvenance);
						atom.getProvInfo().getWhereRelationsProvenance().addAll(whereRelationsProvenance);
						});
			
		} else {
			ArrayList<ArrayList<String>> provInfoWhyProv = new ArrayList<>();
			provInfoWhyProv.add(whyProvenance);
			ProvenanceInformation provInfo = new ProvenanceInformation(provenanceId, 
			whereTupleProvenance, whereRelationsProvenance, provInfoWhyProv);
			
			newAtom.setProvInfo(provInfo);
			this.newInstance.addRelationalAtom(newAtom);
		}
	}

	/**
	 * Gives each existential variable in the head atom a fresh term named after the attribute at
	 * its position: a new null for instances, a new existential variable for queries, and nothing
	 * for other origin tags. The attributes come from currentInstance's schema, and indexOf picks
	 * the first position of a repeated variable.
	 */
	private void addTermMappingsForExistentialVariable(Fenbedor fenbedor, RelationalAtom relationalAtom) {
		ArrayList<String> attributes = this.currentInstance.getAttributes(relationalAtom.getRelationName());
		for (Term term : relationalAtom.getTerms()) {
			if (term.isVariable()) {
				Variable oldVariable = (Variable) term;
				if (oldVariable.getVariableType() == VariableType.EXISTS) {
					String attributeForVariable = attributes.get(relationalAtom.getTerms().indexOf(term));

					// The counter moves before the fresh term is made, so each call gets a new
					// number.
					updateNullCounter(attributeForVariable);

					switch (this.currentInstance.getOriginTag()) {
					case INSTANCE:
						addNewNullMappingToFenbedor(fenbedor, oldVariable, attributeForVariable);

						break;
					case QUERY:
						addNewExistentialVariableMappingToFenbedor(fenbedor, oldVariable, attributeForVariable);

						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Increments at least once, then keeps going until ChaseUtil.nullCheck accepts the value for
	 * currentInstance, e.g. from 2 to 3, and on to 4 if 3 is rejected.
	 */
	private void updateNullCounter(String attribute) {
		do {
			ChaseUtil.incrementCounter(this.nullCounter, attribute);
		} while (!ChaseUtil.nullCheck(this.currentInstance, this.nullCounter, attribute));
	}

	private void addNewNullMappingToFenbedor(Fenbedor fenbedor, Variable variable, String attribute) {
		Null newNull = ChaseUtil.createNewNull(attribute, this.nullCounter);
		TermMapping newMapping = ChaseUtil.addTermMapping(variable, newNull, fenbedor);
		String message = String.format("Added new Mapping %s to fenbedor", newMapping.toString());

		ChateauLogger.log(Level.INFO, message);
	}

	/**
	 * Same steps as addNewNullMappingToFenbedor, but the fresh term is an existential variable,
	 * for chasing queries.
	 */
	private void addNewExistentialVariableMappingToFenbedor(Fenbedor fenbedor, Variable variable,
			String attribute) {
		Variable newVariable = ChaseUtil.createNewExistsVariable(attribute, this.nullCounter);
		TermMapping newMapping = ChaseUtil.addTermMapping(variable, newVariable, fenbedor);
		String message = String.format("Added new Mapping %s to fenbedor", newMapping.toString());

		ChateauLogger.log(Level.INFO, message);
	}

	/**
	 * Each side of a head equality is rewritten whenever a mapping's source equals its current
	 * value, so a later mapping can rewrite an already rewritten term again. The first equality
	 * that cannot hold stops the loop and fails the egd.
	 */
	private boolean applyEgd(Egd egd, Fenbedor fenbedor) {
		boolean success = true;

		ChateauLogger.log(Level.INFO, "Applying fenbedor to egd...");
		for (EqualityAtom equalityHeadAtom : egd.getHead()) {
			Term leftTerm = equalityHeadAtom.getTerm1();
			Term rightTerm = equalityHeadAtom.getTerm2();
			for (TermMapping mapping : fenbedor.getTermMappings()) {
				if (mapping.getSource().equals(leftTerm)) {
					ChateauLogger.log(Level.INFO, "Apply mapping " + mapping.toString());

					leftTerm = mapping.apply(leftTerm);
				}
				if (mapping.getSource().equals(rightTerm)) {
					ChateauLogger.log(Level.INFO, "Apply mapping " + mapping.toString());

					rightTerm = mapping.apply(rightTerm);
				}
			}

			boolean stepSuccess = processEqualityMapping(leftTerm, rightTerm);
			if (!stepSuccess) {
				success = false;
				break;
			}
		}

		return success;
	}

	/**
	 * Two constants must be equal. Otherwise, if ChaseUtil.shouldExecuteMapping agrees, a mapping
	 * between the two terms joins the cache.
	 */
	private boolean processEqualityMapping(Term leftTerm, Term rightTerm) {
		boolean success = true;
		if (ChaseUtil.bothTermTypesAreConst(leftTerm, rightTerm)) {
			// If both terms are constants and have different values, stop
			if (!ChaseUtil.bothTermValuesAreEqual(leftTerm, rightTerm)) {
				printErrorMessage(leftTerm, rightTerm);
				success = false;
			}

		} else if (ChaseUtil.shouldExecuteMapping(leftTerm, rightTerm)) {
			TermMapping maxToMinMapping = ChaseUtil.buildMaxToMinMapping(leftTerm, rightTerm);
			this.fenbedorCacheForEGDs.getTermMappings().add(maxToMinMapping);
			this.fenbedorCacheForEGDs = this.fenbedorCacheForEGDs.composeWith(this.fenbedorCacheForEGDs);
		}
		// Runs after every call, even on a violation, so the working copy matches the cache.
		this.instanceWithNewFacts = this.fenbedorCacheForEGDs.applyMappingsTo(this.instanceWithNewFacts);

		ChateauLogger.log(Level.INFO, "Done.");

		return success;
	}

	private void printErrorMessage(Term firstTerm, Term secondTerm) {
		// The origin tag's type name says whether an empty instance or an empty query is returned.
		String originType = this.currentInstance.getOriginTag().getTypeName();
		String format = "The CHASE stopped because of a violated egd. An empty %s will be returned. The two terms in question are %s and %s.";
		String errorString = String.format(format, originType, firstTerm, secondTerm);
		System.out.println(errorString);
		ChateauLogger.log(Level.WARNING, errorString);
	}

	/**
	 * Unlike applyEgd, this never fails. Differing constants are reconciled by overwriting terms
	 * inside atoms, and other equalities become cache mappings that remember the atom and position
	 * each side came from.
	 */
	private void applyBEgd(BEgd bEgd, Fenbedor fenbedor) {
		ChateauLogger.log(Level.INFO, "Applying fenbedor to egd...");

		for (EqualityAtom equalityHeadAtom : bEgd.getHead()) {
			Term leftTerm = equalityHeadAtom.getTerm1();
			Term rightTerm = equalityHeadAtom.getTerm2();

			LinkedHashSet<TermMapping> leftAppliedMappings = new LinkedHashSet<>();
			LinkedHashSet<TermMapping> rightAppliedMappings = new LinkedHashSet<>();
			for (TermMapping mapping : fenbedor.getTermMappings()) {
				if (mapping.getSource().equals(leftTerm)) {
					ChateauLogger.log(Level.INFO, "Apply mapping " + mapping.toString());
					leftTerm = mapping.apply(leftTerm);
					leftAppliedMappings.add(mapping);
				}
				if (mapping.getSource().equals(rightTerm)) {
					ChateauLogger.log(Level.INFO, "Apply mapping " + mapping.toString());
					rightTerm = mapping.apply(rightTerm);
					rightAppliedMappings.add(mapping);
				}
			}
			// Each head term must be the source of some trigger mapping, since get() throws
			// NoSuchElementException on an empty set. The first applied mapping gives the atom and
			// position the term was read from.
			TermMapping leftAppliedMapping = leftAppliedMappings.stream().findFirst().get();
			TermMapping rightAppliedMapping = rightAppliedMappings.stream().findFirst().get();

			// Looked up through the egd cache so they match the atoms currently held in the
			// instances.
			RelationalAtom leftAtom = fenbedorCacheForEGDs.applyMappingsTo(leftAppliedMapping.getTargetTermRelationPosition().getKey());
			RelationalAtom rightAtom = fenbedorCacheForEGDs.applyMappingsTo(rightAppliedMapping.getTargetTermRelationPosition().getKey());
			int leftTermPosition = leftAppliedMapping.getTargetTermRelationPosition().getValue();
			int rightTermPosition = rightAppliedMapping.getTargetTermRelationPosition().getValue();

			if (ChaseUtil.bothTermTypesAreConst(leftTerm, rightTerm)) {
				// Differing constants: the value from an origin atom wins, otherwise both get a new null
				if (!ChaseUtil.bothTermValuesAreEqual(leftTerm, rightTerm)) {
					// E.g. constant a read from an origin atom and constant b from a derived atom:
					// b is replaced by a at its position in every matching atom of both
					// instanceWithNewFacts and currentInstance.
					if (leftAtom.isOrigin() && !rightAtom.isOrigin()) {
						for (RelationalAtom atom : this.instanceWithNewFacts.getRelationalAtoms()) {
							if (atom.equals(rightAtom)) {
								atom.getTerms().remove(rightTermPosition);
								atom.getTerms().add(rightTermPosition, leftTerm);
							}
						}
						for (RelationalAtom atom : this.currentInstance.getRelationalAtoms()) {
							if (atom.equals(rightAtom)) {
								atom.getTerms().remove(rightTermPosition);
								atom.getTerms().add(rightTermPosition, leftTerm);
							}
						}
					} else if (rightAtom.isOrigin() && !leftAtom.isOrigin()) {
						for (RelationalAtom atom : this.instanceWithNewFacts.getRelationalAtoms()) {
							if (atom.equals(leftAtom)) {
								atom.getTerms().remove(leftTermPosition);
								atom.getTerms().add(leftTermPosition, rightTerm);
							}
						}
						for (RelationalAtom atom : this.currentInstance.getRelationalAtoms()) {
							if (atom.equals(leftAtom)) {
								atom.getTerms().remove(leftTermPosition);
								atom.getTerms().add(leftTermPosition, rightTerm);
							}
						}
					} else if (!rightAtom.isOrigin() && !leftAtom.isOrigin()) {
						// The fresh null is named after the attribute at the left position of the
						// left atom's relation, in schema order, and it replaces both terms so the
						// two atoms agree.
						String attribute = new ArrayList<>(this.instanceWithNewFacts.getSchema().get(leftAtom.getRelationName()).keySet()).get(leftTermPosition);
						updateNullCounter(attribute);
						Null newNull = ChaseUtil.createNewNull(attribute, this.nullCounter);

						for (RelationalAtom atom : this.instanceWithNewFacts.getRelationalAtoms()) {
							if (atom.equals(leftAtom)) {
								atom.getTerms().remove(leftTermPosition);
								atom.getTerms().add(leftTermPosition, newNull);
							}
						}
						for (RelationalAtom atom : this.instanceWithNewFacts.getRelationalAtoms()) {
							if (atom.equals(rightAtom)) {
								atom.getTerms().remove(rightTermPosition);
								atom.getTerms().add(rightTermPosition, newNull);
							}
						}
						for (RelationalAtom atom : this.currentInstance.getRelationalAtoms()) {
							if (atom.equals(leftAtom)) {
								atom.getTerms().remove(leftTermPosition);
								atom.getTerms().add(leftTermPosition, newNull);
							}
						}
						for (RelationalAtom atom : this.currentInstance.getRelationalAtoms()) {
							if (atom.equals(rightAtom)) {
								atom.getTerms().remove(rightTermPosition);
								atom.getTerms().add(rightTermPosition, newNull);
							}
						}
					} else {
						// Both atoms are origin atoms, so only the message is printed and the
						// terms stay as they are.
						printErrorMessage(leftTerm, rightTerm);
					}
				}
			} else if (ChaseUtil.shouldExecuteMapping(leftTerm, rightTerm)) {
				TermMapping maxToMinMapping = ChaseUtil.buildMaxToMinMapping(leftTerm, rightTerm);
				// The recorded positions let later BEgds check whether a cached mapping's target
				// came from an origin atom.
				if (leftTerm.equals(maxToMinMapping.getSource())) {
					maxToMinMapping.setSourceTermRelationPosition(new Pair<>(leftAtom, leftTermPosition));
					maxToMinMapping.setTargetTermRelationPosition(new Pair<>(rightAtom, rightTermPosition));
				} else {
					maxToMinMapping.setSourceTermRelationPosition(new Pair<>(rightAtom, rightTermPosition));
					maxToMinMapping.setTargetTermRelationPosition(new Pair<>(leftAtom, leftTermPosition));
				}
				
				
				// Keeps one constant per null and favours origin atoms. E.g. with N1→c cached from
				// a derived atom, an equality N1=d where d comes from an origin atom replaces the
				// cached mapping with N1→d; if d comes from a derived atom, the cache is left
				// unchanged. If N1 already maps to an origin constant, the new mapping is ignored,
				// and if N1 has no constant yet, the mapping is added and composed.
				if (maxToMinMapping.getSource().isNull() && maxToMinMapping.getTarget().isConstant()) {
					Term mappingNull = maxToMinMapping.getSource();
					Term mappingConstant = maxToMinMapping.getTarget();
					
					if (!fenbedorCacheForEGDs.getTermMappings().stream().anyMatch(mapping -> mapping.getSource().equals(mappingNull) && mapping.getTarget().isConstant() && mapping.getTargetTermRelationPosition().getKey().isOrigin())) {
						if (fenbedorCacheForEGDs.getTermMappings().stream().anyMatch(mapping -> mapping.getSource().equals(mappingNull) && mapping.getTarget().isConstant() && !mapping.getTargetTermRelationPosition().getKey().isOrigin())) {
							LinkedHashSet<TermMapping> mappingToRemove = new LinkedHashSet<>();
							
							fenbedorCacheForEGDs.getTermMappings().stream()
							.filter(mapping -> mapping.getSource().equals(mappingNull) && mapping.getTarget().isConstant() && !mapping.getTargetTermRelationPosition().getKey().isOrigin())
							.forEach(mapping -> mappingToRemove.add(mapping));
							
							if ((leftTerm.isConstant() && leftAtom.isOrigin() || rightTerm.isConstant() && rightAtom.isOrigin())) {
								fenbedorCacheForEGDs.getTermMappings().removeAll(mappingToRemove);
								fenbedorCacheForEGDs.addMapping(maxToMinMapping);
							} else if (leftTerm.isConstant() && !leftAtom.isOrigin() && !leftTerm.equals(mappingConstant) || rightTerm.isConstant() && !rightAtom.isOrigin() && !rightTerm.equals(mappingConstant))  {
								fenbedorCacheForEGDs.getTermMappings().removeAll(mappingToRemove);
							}
								
						} else {
							fenbedorCacheForEGDs.addMapping(maxToMinMapping);
							fenbedorCacheForEGDs = fenbedorCacheForEGDs.composeWith(fenbedorCacheForEGDs);
						}
					}
					
				} else {
					fenbedorCacheForEGDs.addMapping(maxToMinMapping);
					fenbedorCacheForEGDs = fenbedorCacheForEGDs.composeWith(fenbedorCacheForEGDs);
				}
			}
			// Reapplied after each head equality, so the next equality and later triggers see the
			// merged terms.
			this.instanceWithNewFacts = this.fenbedorCacheForEGDs.applyMappingsTo(this.instanceWithNewFacts);

			ChateauLogger.log(Level.INFO, "Done.");
		}
	}
}
