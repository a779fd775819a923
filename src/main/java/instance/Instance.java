/*
 * Holds a database instance: a set of relational atoms, a schema mapping each relation name to its
 * attributes in declaration order with their types, optional relation tags, head atoms and key
 * attributes. Every constructor funnels into the five-argument one, which defaults null arguments
 * and copies the atoms. Atoms are accepted only for relations already in the schema, so the schema
 * must be filled before atoms are added. The checking methods look up types by position: the i-th
 * term of an atom takes the type of the i-th attribute in the schema's insertion order.
 */
package instance;

import atom.Atom;
import atom.EqualityAtom;
import atom.RelationalAtom;

import constraints.Constraint;
import constraints.Egd;
import constraints.STTgd;
import constraints.Tgd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import term.Term;
import term.Variable;
import term.VariableType;

/**
 * This class represents a database instance. In particular, this class 
 * contains a set of {@link RelationalAtom} and a map that represents 
 * its schema.
 */
public class Instance {
	/** Set of relational atoms of this instance */
	private LinkedHashSet<RelationalAtom> relationalAtoms;
	/** Schema: map between relation names and their attributes (with types) */
	private HashMap<String, LinkedHashMap<String, String>> schema;
	/** Map between the relation names and their tags */
	private HashMap<String, SchemaTag> schemaTags;
	private OriginTag originTag;

	/**
	 * When empty, getQuery builds its own head atom from the body's universally quantified
	 * variables instead of using these.
	 */
	private LinkedHashSet<RelationalAtom> headAtoms;
	
	/**
	 * No constructor sets this, so it stays null until setRelationKeyAttributes is called.
	 */
	private HashMap<String, LinkedHashSet<String>> relationKeyAttributes;
	
	/**
	 * Constructor with only the origin tag.
	 */
	public Instance(OriginTag originTag){
		this(null, originTag);
	}

	public Instance(HashMap<String, LinkedHashMap<String, String>> schema, OriginTag originTag) {
		this(null, schema, originTag);
	}

	public Instance(LinkedHashSet<RelationalAtom> relationalAtoms, HashMap<String, LinkedHashMap<String,String>> schema, OriginTag originTag){
		this(relationalAtoms, schema, originTag, null);
	}

	public Instance(LinkedHashSet<RelationalAtom> relationalAtoms, HashMap<String, LinkedHashMap<String, String>> schema, OriginTag originTag, HashMap<String, SchemaTag> schemaTag) {
		this(relationalAtoms, schema, originTag, schemaTag, null);
	}

	public Instance(LinkedHashSet<RelationalAtom> relationalAtoms, HashMap<String, LinkedHashMap<String, String>> schema, OriginTag originTag, HashMap<String, SchemaTag> schemaTag, 
			LinkedHashSet<RelationalAtom> headAtoms) {
		// Null atoms, schema and head atoms become empty collections so later loops need no null
		// checks; schemaTags is not defaulted and may stay null.
		if(relationalAtoms == null)
			relationalAtoms = new LinkedHashSet<RelationalAtom>();
		if(schema == null)
			schema = new HashMap<String, LinkedHashMap<String, String>>();
		if(headAtoms == null)
			headAtoms = new LinkedHashSet<RelationalAtom>();
		// The stored set holds each atom's copy() result rather than the caller's atom objects.
		this.relationalAtoms = new LinkedHashSet<RelationalAtom>();
		for(RelationalAtom a : relationalAtoms)
			this.relationalAtoms.add(a.copy());
		// The outer map is new, but the inner attribute maps are the caller's own objects.
		this.schema = new HashMap<String, LinkedHashMap<String, String>>(schema);
		this.originTag = originTag;
		this.schemaTags = schemaTag;
		this.headAtoms = headAtoms;
	}

	public Instance(Instance instance) {
		// Atoms pass through the main constructor again, so they are copied once more; schema tags
		// and head atoms are shared by reference.
		this (instance.relationalAtoms, instance.schema, instance.originTag, instance.schemaTags, instance.headAtoms);
	}
	

	/**
	 * Returns the live set, so changes made through it alter this instance without the schema
	 * check of addRelationalAtom.
	 */
	public LinkedHashSet<RelationalAtom> getRelationalAtoms() {
		return relationalAtoms;
	}
	
	/**
	 * Get all the {@link RelationalAtom} of this instance whose relation name is in {@code schemaNames}.
	 * It returns an empty set if none matches.
	 * @param schemaNames {@link LinkedHashSet} of relation names.
	 * @return set {@link LinkedHashSet} of {@link RelationalAtom}.
	 */
	public LinkedHashSet<RelationalAtom> getRelationalAtomsBySchema(LinkedHashSet<String> schemaNames){
		LinkedHashSet<RelationalAtom> res = new LinkedHashSet<>();
		for(RelationalAtom a : this.relationalAtoms)
			if(schemaNames.contains(a.getName()))
				res.add(a);
		return res;
	}
	
	/**
	 * Get all the {@link RelationalAtom} of this instance with relation name {@code schemaName}.
	 * It returns an empty set if none matches.
	 * @param schemaName {@link String} name of the relation.
	 * @return set {@link LinkedHashSet} of {@link RelationalAtom}.
	 */
	public LinkedHashSet<RelationalAtom> getRelationalAtomsBySchema(String schemaName){
		LinkedHashSet<RelationalAtom> res = new LinkedHashSet<>();
		for(RelationalAtom a : this.relationalAtoms)
			if(schemaName.equals(a.getName()))
				res.add(a);
		return res;
	}
	
	/**
	 * Add a new {@link RelationalAtom} to the list of {@link RelationalAtom} of this 
	 * instance, if its relation is part of the schema.
	 * @param atom {@link RelationalAtom}.
	 * @return true if the atom was added.
	 */
	public boolean addRelationalAtom(RelationalAtom atom){
		// An atom whose relation name is not a schema key is rejected and false is returned; on an
		// empty schema nothing can be added.
		if(this.schema.containsKey(atom.getName()))
			return this.relationalAtoms.add(atom);
		return false;
	}

	public boolean removeRelationalAtom(RelationalAtom atom){
		return this.relationalAtoms.remove(atom);
	}

	public void clearRelationalAtoms(){
		this.relationalAtoms.clear();
	}
	/**
	 * Get the schema of this instance.
	 * @return map that provides for each relation name {@link String} its attributes mapped to their types.
	 */
	public HashMap<String, LinkedHashMap<String, String>> getSchema(){
		return schema;
	}

	public HashMap<String, SchemaTag> getSchemaTags() {
		return schemaTags;
	}

	public OriginTag getOriginTag() {
		return originTag;
	}
	
	/**
	 * Returns the attribute names of the given relation.
	 * @param relationName
	 * @return
	 */
	public ArrayList<String> getAttributes(String relationName){
		// Order follows the schema's insertion order; an unknown relation name makes get return
		// null and the call throws.
		return new ArrayList<String>(this.schema.get(relationName).keySet());
	}

	public LinkedHashSet<RelationalAtom> getHeadAtoms() {
		return headAtoms;
	}
	
	public void setHeadAtoms(LinkedHashSet<RelationalAtom> headAtoms){
		this.headAtoms = headAtoms;
	}

	public HashMap<String, LinkedHashSet<String>> getRelationKeyAttributes() {
		return relationKeyAttributes;
	}

	public void setRelationKeyAttributes(HashMap<String, LinkedHashSet<String>> relationKeyAttributes) {
		this.relationKeyAttributes = relationKeyAttributes;
	}
	
	/**
	 * Each atom of this instance is matched on its own against some atom of i through
	 * hasFenbedorTo, with no mapping shared across atoms; an instance with no atoms is contained
	 * in any instance.
	 */
	public boolean isHomomorphicallyContainedIn(Instance i){
		 for(RelationalAtom atomThis : this.getRelationalAtoms()){
			boolean containmentFound = false;
			for(RelationalAtom atomOther : i.getRelationalAtoms()){
				containmentFound = containmentFound || atomThis.hasFenbedorTo(atomOther);
				if(containmentFound) break;
			}
			if(!containmentFound) return false;
		}
		return true;
	}
	
	public boolean isHomomorphicallyEquivalent(Instance i){
		return this.isHomomorphicallyContainedIn(i) && i.isHomomorphicallyContainedIn(this);
	}

	/**
	 * The body holds this instance's own atom objects; e.g. with no head atoms and body R(x,y),
	 * S(y,z) whose variables are all FOR_ALL, the head is queryHead(x,y,z), with duplicates
	 * removed in first-appearance order.
	 */
	public STTgd getQuery() {
		LinkedHashSet<RelationalAtom> queryBody = new LinkedHashSet<>();
		LinkedHashSet<RelationalAtom> queryHead = new LinkedHashSet<>();
		ArrayList<Term> queryHeadTerms = new ArrayList<Term>();
		boolean extractHeadAtom = false;
		if(this.getHeadAtoms().isEmpty())
			extractHeadAtom = true;
		
		for(RelationalAtom a : this.getRelationalAtoms()){
			queryBody.add(a);
			if(extractHeadAtom){
				// universally quantified body variables become the terms of the query head
				for(Term t : a.getTerms()){
					if(t.isVariable()) {
						Variable variable = (Variable) t;							
						if(variable.getVariableType() == VariableType.FOR_ALL)
							if(!queryHeadTerms.contains(t)) {
								queryHeadTerms.add(t);
							}
					}
				}
			}
		}
		if(extractHeadAtom){
			queryHead.add(new RelationalAtom("queryHead", queryHeadTerms));
		}
		else
			queryHead.addAll(this.getHeadAtoms());
		return new STTgd(queryBody, queryHead);
	}

	/**
	 * Binds each attribute name to the FOR_ALL variable found at that position; e.g. R(x,y) and
	 * S(z,w) where both relations start with attribute a bind a to x and then to z, so false is
	 * returned. The counter advances for every term so positions stay aligned; a relation missing
	 * from the schema or an atom longer than its attribute list throws.
	 */
	public boolean queryCheck() {
		STTgd query = this.getQuery();
		LinkedHashSet<RelationalAtom> queryBody = query.getBody();
		HashMap<String, String> attributVmap = new HashMap<String, String>();
		for(RelationalAtom a : queryBody){
			int i = 0;
			ArrayList<String> attributes = new ArrayList<String>(this.schema.get(a.getName()).keySet());
			for(Term t : a.getTerms()){
				if(t.isVariable()) {
					Variable variable = (Variable) t;							
					if(variable.getVariableType() == VariableType.FOR_ALL){						
						if(attributVmap.containsKey(attributes.get(i))){
							if(!attributVmap.get(attributes.get(i)).equals(variable.toString()))
								return false;
						}
						else attributVmap.put(attributes.get(i), variable.toString());
					}
				}
				++i;
			}
		}
		return true;
	}
	
	/**
	 * All three checks run even after one fails; checkNegations is not part of this combined
	 * result.
	 */
	public boolean checkConstraints(LinkedHashSet<Constraint> constraints) {
		boolean constraintCheck = true;
		if(!checkSttgds(constraints))
			constraintCheck = false;
		if(!checkTgds(constraints))
			constraintCheck = false;
		if(!checkEgds(constraints))
			constraintCheck = false;
		return constraintCheck;
	}
	
	/**
	 * For each equality in an Egd head, the type of each term comes from the first body atom
	 * containing it, at that term's first position; the two types must match. A term found in no
	 * body atom makes get() throw.
	 */
	public boolean checkEgds(LinkedHashSet<Constraint> constraints) {
		boolean constraintCheck = true;
		for(Constraint c : constraints){
			if(!(c instanceof Egd)) continue;
			for(Atom a : c.getHead()){
				Term term1 = ((EqualityAtom)a).getTerm1();
				RelationalAtom tempAtom1 = c.getBody().stream().filter(atom -> atom.getTerms().contains(term1)).findFirst().get();
				String type1 = new ArrayList<String>(this.schema.get(tempAtom1.getName()).values()).get(tempAtom1.getTerms().indexOf(term1));
				
				Term term2 = ((EqualityAtom)a).getTerm2();
				RelationalAtom tempAtom2 = c.getBody().stream().filter(atom -> atom.getTerms().contains(term2)).findFirst().get();
				String type2 = new ArrayList<String>(this.schema.get(tempAtom2.getName()).values()).get(tempAtom2.getTerms().indexOf(term2));
				
				if(!type1.equals(type2))
					constraintCheck = false;
			}
		}
		return constraintCheck;
	}
	
	/**
	 * Each FOR_ALL variable in a Tgd head must have, at every position where it occurs in a body
	 * atom, the same schema type as at its head position; head and body relations must be in the
	 * schema.
	 */
	public boolean checkTgds(LinkedHashSet<Constraint> constraints) {
		boolean constraintCheck = true;
		for(Constraint c : constraints){
			if(!(c instanceof Tgd)) continue;
			
			for(Atom b : c.getHead()){
				ArrayList<String> headAtomTypes = new ArrayList<String>(this.schema.get(b.getName()).values());
				int i = 0;
				for(Term term : ((RelationalAtom)b).getTerms()){
					if(term.isVariable() && ((Variable)term).getVariableType().equals(VariableType.FOR_ALL)) {
						String headTermType = headAtomTypes.get(i);
						for(RelationalAtom a : c.getBody()){
							ArrayList<String> bodyAtomTypes = new ArrayList<String>(this.schema.get(a.getName()).values());
							int j=0;
							for(Term bodyTerm : a.getTerms()){
								if(bodyTerm.equals(term)){
									String bodyTermType = bodyAtomTypes.get(j);
									if(!bodyTermType.equals(headTermType))
										constraintCheck = false;
								}
								j++;
							}
						}
					}
					i++;
				}
			}
		}
		return constraintCheck;
	}
	
	/**
	 * An STTgd fails if any body relation is tagged TARGET or any head relation is tagged SOURCE;
	 * untagged relations pass because get returns null. Missing or empty tags fail every STTgd,
	 * while a set with no STTgd returns true.
	 */
	public boolean checkSttgds(LinkedHashSet<Constraint> constraints) {
		boolean constraintCheck = true;
		for(Constraint c : constraints){
			if(!(c instanceof STTgd)) continue;
			if(this.schemaTags != null && !this.schemaTags.isEmpty()) {
				STTgd s = (STTgd)c;
				for(RelationalAtom a : s.getBody())
					if(this.schemaTags.get(a.getName()) == SchemaTag.TARGET)
						constraintCheck = false;
				for(RelationalAtom b : s.getHead())
					if(this.schemaTags.get(b.getName()) == SchemaTag.SOURCE)
						constraintCheck = false;
			}
			else
				constraintCheck = false;
		}
		return constraintCheck;
	}
	
	/**
	 * Negated body atoms are allowed only in Tgds, and a Tgd fails if any head atom is negated;
	 * Tgd heads are assumed to be relational atoms.
	 */
	public boolean checkNegations(LinkedHashSet<Constraint> constraints) {
		boolean constraintCheck = true;
		for(Constraint c : constraints){
			for(RelationalAtom a : c.getBody())
				if(a.isNegated() && !(c instanceof Tgd))
					constraintCheck = false;
			if(c instanceof Tgd)
				for(Atom b : c.getHead())
					if(((RelationalAtom)b).isNegated())
						constraintCheck = false;
		}
		return constraintCheck;
	}
	
	/**
	 * For a schema {R: {a: int, b: text}} this yields "R(a: INT, b: TEXT)" followed by one line
	 * separator. Each attribute appends ", " which is then cut off, and relation order follows
	 * HashMap iteration.
	 */
	public String schemaToString() {
		String schemaString = "";
		for(String relationName : this.schema.keySet()) {
			schemaString += relationName + "(";
			for(String attribute : this.schema.get(relationName).keySet()) {
				schemaString += attribute + ": " + this.schema.get(relationName).get(attribute).toUpperCase();
				schemaString += ", ";
			}
			schemaString = schemaString.substring(0, schemaString.length()-2);
			schemaString += ")," + System.lineSeparator();
		}
		// drop the trailing "," and line separator of the last relation
		if(!this.schema.isEmpty())
			schemaString = schemaString.substring(0, schemaString.length()-1-System.lineSeparator().length());
		// Appended even for an empty schema, giving a lone line separator.
		schemaString += System.lineSeparator();
		return schemaString;
	}
	
	/**
	 * i2's attribute map replaces i1's for a relation name present in both. Schemas are merged
	 * before any atom is added, so addRelationalAtom accepts the atoms of both; the atom objects
	 * themselves are shared, not copied. Only i1's origin tag is kept, so the result has null
	 * schema tags and empty head atoms.
	 */
	public static Instance merge(Instance i1, Instance i2) {
		Instance i = new Instance(i1.originTag);
		i.getSchema().putAll(i1.getSchema());
		i.getSchema().putAll(i2.getSchema());
		for(RelationalAtom a : i1.getRelationalAtoms())
			i.addRelationalAtom(a);
		for(RelationalAtom a : i2.getRelationalAtoms())
			i.addRelationalAtom(a);
		return i;		
	}

	/**
	 * Scans with equals instead of a hash lookup in the set.
	 */
	public boolean contains(RelationalAtom a){
		for(RelationalAtom instanceAtom : this.getRelationalAtoms())
			if(instanceAtom.equals(a))
				return true;
		return false;
	}
	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		String sepTerm = "";
		String sepAtom = "";
		List<RelationalAtom> atoms = new ArrayList<RelationalAtom>(this.relationalAtoms);
		// Sorting a copy gives output that does not depend on insertion order; each atom goes on
		// its own line and an empty instance prints just "\n".
		Collections.sort(atoms);
		for(RelationalAtom atom : atoms){
			b.append(sepAtom);
			b.append(atom.getName());
			b.append("(");
			ArrayList<Term> terms = atom.getTerms();
			int termSize = terms.size();
			for(int i = 0;i < termSize;i++){
				b.append(sepTerm);
				b.append(terms.get(i).toString());
				sepTerm = ", ";
			}
			b.append(")");
				
			sepTerm = "";
			sepAtom = "\n";
		}
		b.append("\n");
		return b.toString();
	}
	
	/**
	 * Only atoms and schema take part, matching equals; tags, origin, head atoms and key
	 * attributes do not.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((relationalAtoms == null) ? 0 : relationalAtoms.hashCode());
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		return result;
	}
	
	/**
	 * Two instances with the same atoms and schema are equal even if their origin tags, schema
	 * tags or head atoms differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof Instance))
			return false;
		Instance other = (Instance) obj;
		if(relationalAtoms == null) {
			if(other.relationalAtoms != null)
				return false;
		}
		else if(!relationalAtoms.equals(other.relationalAtoms))
			return false;
		if(schema == null) {
			if(other.schema != null)
				return false;
		}
		else if(!schema.equals(other.schema))
			return false;
		return true;
	}
}
