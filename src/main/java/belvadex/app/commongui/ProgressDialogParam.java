package belvadex.app.commongui;

public class ProgressDialogParam
{
	public int n;
	public String s;
	public ProgressDialogParam(int count, String label)
	{
		n = count;
		s = label;
	}
}
