/*
 * Represents one argument slot of a relation, given by relation name and index, as a node in a
 * graph with two separate edge lists, ordinary and special, plus an affected flag.
 */
package termination;

import java.util.ArrayList;

public class Position {

private boolean affected = false;
	
	public boolean isAffected() {
	return affected;
}

public void setAffected(boolean affected) {
	this.affected = affected;
}

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public ArrayList<Position> getEdges() {
		return edges;
	}

	public void setEdges(ArrayList<Position> edges) {
		this.edges = edges;
	}

	public ArrayList<Position> getSpecialedges() {
		return specialedges;
	}

	public void setSpecialedges(ArrayList<Position> specialedges) {
		this.specialedges = specialedges;
	}
	
	public void addEdges(Position p) {
		// Position keeps Object's equals, so duplicates are found by reference, not by name and
		// index.
		if(!edges.contains(p)) {
			edges.add(p);
		}
	}

	public void addSpecialedges(Position p) {
		if(!specialedges.contains(p)) {
			specialedges.add(p);
		}
	}
	
	public void removeAllEdges() {
		// Fresh lists are assigned, so lists taken earlier from the getters keep their old
		// contents.
		edges = new ArrayList<Position>();
		specialedges = new ArrayList<Position>();
	}


	private String relationName;

	private int index;

	private ArrayList<Position> edges = new ArrayList<Position>();

	private ArrayList<Position> specialedges = new ArrayList<Position>();


	public Position(String relationName, int index) {
		this.relationName = relationName;
		this.index = index;
	}
}
