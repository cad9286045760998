/*
 * Callback interface with one no-argument, no-result method, viewCardDetail.
 */
package ui.search;

public interface CardDetailCallback {
	public void viewCardDetail();
}
