/*
 * Tests GraphUtilities, whose getNode returns one shared node for each relation name and adornment
 * sequence, so atoms that are rebuilt but equal map to the same node. Links added with addLink are
 * directed edges, and searchCycle reports whether they close a loop.
 */
package termination;

import static atom.Fixtures.atom;
import static atom.Fixtures.forAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atom.RelationalAtom;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class GraphUtilitiesTest {

	/**
	 * Appends the adornments in order, one for each of the two arguments x and y.
	 */
	private static RelationalAtom adorned(String name, Adornment... adornments) {
		RelationalAtom atom = atom(name, forAll("x", 1), forAll("y", 1));
		for (Adornment adornment : adornments)
			atom.getAdornments().add(adornment);
		return atom;
	}

	@Test
	void graphOfAdornedAtomsFindsCycles() {
		GraphUtilities graph = new GraphUtilities();
		Adornment free = new Adornment(1, "y", new HashSet<>());
		GraphUtilities.Node r = graph.getNode(adorned("R", new Adornment(), free));
		GraphUtilities.Node s = graph.getNode(adorned("S", new Adornment(), new Adornment()));
		GraphUtilities.Node t = graph.getNode(adorned("T", free, new Adornment()));
		assertSame(r, graph.getNode(adorned("R", new Adornment(), new Adornment(1, "y", new HashSet<>()))));
		// The first node created is numbered 1, a plain Adornment prints as b, and the one
		// carrying a number and a variable prints as f.
		assertEquals("1: R^bf^r1_y()(?x1, ?y1)", r.toString());
		// Skolem sets hold equal adornments once.
		HashSet<Adornment> twice = new HashSet<>();
		twice.add(new Adornment(1, "y", new HashSet<>()));
		twice.add(new Adornment(1, "y", new HashSet<>()));
		HashSet<Adornment> once = new HashSet<>();
		once.add(free);
		GraphUtilities.Node u = graph.getNode(adorned("U", new Adornment(2, "x", twice), new Adornment()));
		// The set built by adding an equal adornment twice equals the one-element set, so both U
		// atoms resolve to the same node.
		assertSame(u, graph.getNode(adorned("U", new Adornment(2, "x", once), new Adornment())));

		r.addLink(s);
		s.addLink(t);
		graph.showGraph();
		// R to S to T is a chain with no cycle, and adding T to R then closes the loop.
		assertFalse(graph.searchCycle());

		t.addLink(r);
		assertTrue(graph.searchCycle());
	}
}
