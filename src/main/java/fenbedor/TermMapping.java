package fenbedor;

import atom.RelationalAtom;

import instance.Instance;

import javafx.util.Pair;

import term.Term;

/**
 * Represents a mapping between two terms {@link Term} to be applied on a term,
 * a relationalAtom {@link RelationalAtom} or an instance {@link Instance}.
 */
public class TermMapping {
	/** Source term of the mapping */
	private Term source;
	/** Target term of the mapping */
	private Term target;
	/**
	 * Not read by apply, equals or hashCode.
	 */
	private Pair<RelationalAtom,Integer> sourceTermRelationPosition;
	private Pair<RelationalAtom,Integer> targetTermRelationPosition;
	
	/**
	 * Constructor
	 * @param source source {@link Term}
	 * @param target target {@link Term}
	 */
	public TermMapping(Term source, Term target){
		this.source = source;
		this.target = target;
	}
	
	/**
	 * Return the source {@link Term} of the mapping
	 * @return source {@link Term}
	 */
	public Term getSource() {
		return source;
	}

	/**
	 * Set the source of the mapping
	 * @param source {@link Term}
	 */
	public void setMappingSource(Term source) {
		this.source = source;
	}
	
    /**
	 * Return the target {@link Term} of the mapping
	 * @return the target {@link Term}
	 */
	public Term getTarget() {
		return target;
	}
	
	/**
	 * Set the target of the mapping
	 * @param target {@link Term}
	 */
	public void setMappingTarget(Term target) {
		this.target = target;
	}
	
	public Pair<RelationalAtom, Integer> getSourceTermRelationPosition() {
		return sourceTermRelationPosition;
	}

	public void setSourceTermRelationPosition(Pair<RelationalAtom, Integer> termPosition) {
		this.sourceTermRelationPosition = termPosition;
	}

	public Pair<RelationalAtom, Integer> getTargetTermRelationPosition() {
		return targetTermRelationPosition;
	}

	public void setTargetTermRelationPosition(Pair<RelationalAtom, Integer> termPosition) {
		this.targetTermRelationPosition = termPosition;
	}

	/**
	 * Maps the given term to the target if it equals the source and is of the same
	 * kind (null or variable); constants are never mapped.
	 */
	public Term apply(Term term) {
		// Constants are never mapped. A null is mapped only when the source is also a null, and a
		// variable only when the source is also a variable, so a term equal to the source but of
		// another kind is returned unchanged.
		if(term.isConstant())
			return term;
		else if(term.isNull() && this.source.isNull()){
			if(term.equals(this.source))
				return this.target;
			else
				return term;
		}
		else if(term.isVariable() && this.source.isVariable()){
			if(term.equals(this.source))
				return this.target;
			else
				return term;
		}
		else return term;
	}
	
	public RelationalAtom apply(RelationalAtom relationalAtom) {
		RelationalAtom mappedAtom = new RelationalAtom(relationalAtom.getName(), null, relationalAtom.isNegated(), relationalAtom.isOrigin(), relationalAtom.getProvInfo());
		// Terms are appended in their original order, so each mapped term keeps its position in
		// the atom.
		for(Term t : relationalAtom.getTerms()){
			Term mappedTerm = apply(t);
			mappedAtom.getTerms().add(mappedTerm);
		}
		return mappedAtom;
	}

	/**
	 * Builds a new instance with the same schema, origin tag, schema tags and head atoms; head
	 * atoms are not mapped. Atoms that become equal after mapping are kept once, e.g. with x -> z,
	 * R(x,y) and R(z,y) give a single R(z,y).
	 */
	public Instance apply(Instance instance) {
		Instance mappedInstance = new Instance(null,instance.getSchema(),instance.getOriginTag(),instance.getSchemaTags(), instance.getHeadAtoms());
		for(RelationalAtom a : instance.getRelationalAtoms()){
			RelationalAtom mappedAtom = apply(a);
			// Atoms whose relation is not in the schema are dropped here.
			mappedInstance.addRelationalAtom(mappedAtom);
		}
		return mappedInstance;
	}
	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append(this.source.toString());
		b.append(" -> ");
		b.append(this.target.toString());
		return b.toString();
	}
	
	/**
	 * Only source and target are hashed. The two relation positions are left out, matching equals.
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ((source == null)?0:source.hashCode());
		result = prime * result + ((target == null)?0:target.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(!(obj instanceof TermMapping))
			return false;
		TermMapping other = (TermMapping) obj;
		if(source == null){
			if(other.source != null)
				return false;
		}
		else if(!source.equals(other.source))
			return false;
		if(target == null){
			if(other.target != null)
				return false;
		}
		else if(!target.equals(other.target))
			return false;
		return true;
	}
}
