/*
 * Base dialog that only forwards a Frame or Dialog owner, a title and the modality to JDialog.
 */
package jp.gr.java_conf.ishihata.common;

import java.awt.Dialog;
import java.awt.Frame;
import javax.swing.JDialog;

/**
 * まうじゃんのダイアログの基底クラス
 */
public class KDialog extends JDialog
{
	public KDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	public KDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}
}
