/*
 * Shows the rules read-only on three tabbed panels in a non-modal dialog. Show builds the dialog
 * once and reuses it until dispose clears the field. Every call to Show refills all three panels
 * from the RULE passed in. The close button and the window's close box both call
 * m_app.iface.ShowRuleWindow instead of hiding the dialog themselves.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import jp.gr.java_conf.ishihata.common.KDialog;

//
// ルール表示ダイアログ
//

public class MJD_Rule implements ActionListener
{
	private KDialog		dlg = null;
	JButton btn_close = null;

	private RULE		rule = null;

	private Rule1Panel	rule1_panel = null;
	private Rule2Panel	rule2_panel = null;
	private Rule3Panel	rule3_panel = null;

	MJ_App m_app = null;

	public MJD_Rule(MJ_App app)
	{
		m_app = app;
	}

	public void Show(Frame win, RULE r)
	{
		rule = r;

		// The dialog is built only on the first call, or on the first call after dispose has set
		// dlg to null.
		if (dlg == null) {
			dlg = new KDialog(win, "ルール", false);
			dlg.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) { m_app.iface.ShowRuleWindow(); }
			});
			dlg.setResizable(false);

			//タブ生成
			JTabbedPane tab = new JTabbedPane();

			rule1_panel = new Rule1Panel();
			tab.addTab("ルール1", rule1_panel);
			rule2_panel = new Rule2Panel();
			tab.addTab("ルール2", rule2_panel);
			rule3_panel = new Rule3Panel();
			tab.addTab("ルール3", rule3_panel);

			btn_close = new JButton("閉じる");
			btn_close.addActionListener(this);

			//部品を貼り付け
			Container pane = dlg.getContentPane();
			pane.add(btn_close, BorderLayout.EAST);
			pane.add(tab, BorderLayout.NORTH);
			dlg.addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) { btn_close.requestFocus(); }
			});
			dlg.getRootPane().setDefaultButton(btn_close);

			//見れても弄れないようにする
			rule1_panel.setEditable(false);
			rule2_panel.setEditable(false);
			rule3_panel.setEditable(false);

			//ダイアログをパックして親の中心へ移動
			dlg.pack();
			dlg.setLocationRelativeTo(win);
		}

		//データ設定
		rule1_panel.setRule(rule);
		rule2_panel.setRule(rule);
		rule3_panel.setRule(rule);

		//表示
		dlg.setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		m_app.iface.ShowRuleWindow();
	}

	/**
	 * Must follow a Show call, since dlg is null before then. Clearing it makes the next Show
	 * rebuild the dialog.
	 */
	public void dispose()
	{
		dlg.setVisible(false);
		dlg.dispose();
		dlg = null;
	}
}
