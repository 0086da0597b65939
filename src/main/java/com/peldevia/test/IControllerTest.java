/*
 * Declares a create, update, delete test contract where doUpdate and doDelete take a long id, the
 * same type doInsert returns.
 */
package com.peldevia.test;

public interface IControllerTest {
	public long doInsert();

	public int doUpdate(long id);

	public int doDelete(long id);
	
	public void testCreateAndUpdateAndDelete();
}
