package com.taltevik.posisoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * A report's calc field: chained subtraction and division evaluate left to right.
 */
class customFieldsTest {

	@Test
	void chainedSubtractionAndDivisionGoLeftToRight() {
		assertEquals("5", customFields.StringComp("10-3-2", null, null, new ArrayList<customFields.jobReading>()));
		assertEquals("1", customFields.StringComp("8/4/2", null, null, new ArrayList<customFields.jobReading>()));
	}
}
