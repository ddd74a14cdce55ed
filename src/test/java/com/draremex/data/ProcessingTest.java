/*
 * Checks how Processing.parser turns a tagged server answer into rows of cells, and how
 * parser_check reports whether a tag has any rows; each test feeds in a literal answer string and
 * compares the result.
 */
package com.draremex.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProcessingTest {

	private final Processing proc = new Processing();

	@Test
	public void absentEmptyOrNullTagsGiveNoRows() {
		// The order tag is empty, and order_assigned only begins with "order", so parser must
		// match the whole tag name and still return null.
		String txt = "<s>1</s><order></order><order_assigned>5|a</order_assigned>";
		assertNull(proc.parser("order", txt));
		assertFalse(proc.parser_check("order", txt));
		assertNull(proc.parser("message", txt));
		assertNull(proc.parser("s", null));
		assertFalse(proc.parser_check("s", null));
	}

	@Test
	public void rowsSplitOnBrAndCellsKeepEmptyTrailingOnes() {
		String txt = "<s>1</s><my_order>7|Main st|</my_order><order>1|a|b<br>2||</order>";
		assertTrue(proc.parser_check("order", txt));
		assertArrayEquals(new String[][]{{"1", "a", "b"}, {"2", "", ""}}, proc.parser("order", txt));
		assertArrayEquals(new String[][]{{"7", "Main st", ""}}, proc.parser("my_order", txt));
		assertArrayEquals(new String[][]{{"1"}}, proc.parser("s", txt));
	}
}
