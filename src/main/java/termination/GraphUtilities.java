/*
 * Builds a directed graph whose nodes stand for relational atoms, each identified by atom name
 * plus adornments, and tests the graph for a cycle. getNode returns the matching node or appends a
 * new one with the next index, and addLink records edges between nodes. searchCycle runs a
 * depth-first search over the graph list.
 */
package termination;

import atom.RelationalAtom;

import constraints.Tgd;

import java.util.ArrayList;

public class GraphUtilities {
	private ArrayList<GeneralNode> graph = new ArrayList<GeneralNode>();
	private ArrayList<GeneralNode> visited = new ArrayList<GeneralNode>();
	private ArrayList<GeneralNode> finished = new ArrayList<GeneralNode>();

	
	public ArrayList<GeneralNode> getGraph() {
		return graph;
	}

	public void setGraph(ArrayList<GeneralNode> graph) {
		this.graph = graph;
	}

	public void showGraph() {
		for (GeneralNode node : graph) {
			System.out.println(node);
			for (GeneralNode edge : node.linksTo) {
				System.out.println("\tlinks to: " + edge);
			}
		}
	}

	public boolean searchCycle() {
		finished = new ArrayList<GeneralNode>();
		for (GeneralNode generalNode : graph) {
			// The visited list restarts for each start node while finished carries over, so nodes
			// fully explored from an earlier start are skipped.
			visited = new ArrayList<GeneralNode>();
			if(generalNode instanceof Node) {
				Node n = (Node) generalNode;
				if (searchCycle(n)) {
					return true;
				}
			}
		}
		System.out.println("kein Zyklus");
		return false;
	}

	public boolean searchCycle(Node n) {
		// a fully explored node cannot close a cycle
		if(finished.contains(n)) {
			return false;
		}
		// A node that is visited but not finished is still on the current path, because finished
		// is only filled once all its links are done, so reaching it again closes a cycle.
		if (visited.contains(n)) {
			return true;
		}
		visited.add(n);
		for (GeneralNode generalNode : n.getLinksTo()) {
			// Link targets are cast to Node, so this search expects every edge to point at a Node.
			if (searchCycle((Node) generalNode)) {
				return true;
			}
		}
		finished.add(n);
		return false;
	}

	/**
	 * Numbering starts at 1: the first node added gets index 1, the next gets 2.
	 */
	private int universalIndex = 1;

	public Node getNode(RelationalAtom atom) {
		for (GeneralNode generalNode : graph) {
			if(generalNode instanceof Node) {
				Node n = (Node) generalNode;
				if (n.getAtom().getName().equals(atom.getName()) && n.getAtom().getAdornments().equals(atom.getAdornments())) {
					return n;
				}
			}
		}
		Node node = new Node(atom);
		node.index = universalIndex;
		universalIndex++;
		graph.add(node);
		return node;
	}

	public boolean hasNode(RelationalAtom atom) {
		for (GeneralNode generalNode : graph) {
			if(generalNode instanceof Node) {
				Node n = (Node) generalNode;
				if (n.getAtom().getName().equals(atom.getName()) && n.getAtom().getAdornments().equals(atom.getAdornments())) {
					return true;
				}
			}
		}
		return false;
	}

	public abstract class GeneralNode {
		private ArrayList<GeneralNode> linksTo = new ArrayList<GeneralNode>();

		public void addLink(GeneralNode node) {
			// contains uses Node.equals, so a second Node with the same name and adornments is not
			// added again.
			if(linksTo.contains(node)) return;
			linksTo.add(node);
		}

		public ArrayList<GeneralNode> getLinksTo() {
			return linksTo;
		}
	}

	public class Node extends GeneralNode {
		private RelationalAtom atom;
		private Tgd creator = null;
		public int index = 0;

		public Node(RelationalAtom atom) {
			super();
			this.atom = atom; 
		}

		public RelationalAtom getAtom() {
			return atom;
		}

		@Override
		public String toString() {
			return index + ": " + ConstraintRewriting.stringifyAtom(atom);
		}


		public Tgd getCreator() {
			return creator;
		}

		public void setCreator(Tgd creator) {
			this.creator = creator;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof Node) {
				if(((Node) o).getAtom().getAdornments().equals(getAtom().getAdornments()) && ((Node) o).getAtom().getName().equals(getAtom().getName())) {
					return true;
				}
			}
			return false;
		}


	}
}
