/*
 * Carries a progress count and label to ProgressDialog.update.
 */
package belvadex.app.commongui;

public class ProgressDialogParam
{
	public int count;
	public String label;
	public ProgressDialogParam(int count, String label)
	{
		this.count = count;
		this.label = label;
	}
}
