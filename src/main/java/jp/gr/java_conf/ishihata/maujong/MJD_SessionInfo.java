/*
 * Edits the settings of a session to be created: player limit, port, spectator options, sync, a
 * wait time and an optional discard time limit. Callers set the d_ fields through the setters,
 * call DoModal to show a modal KDialog filled from them, then read the getters. The fields change
 * only when OK passes validation. stateChanged keeps the two number labels in step with their
 * sliders, and actionPerformed validates, stores and hides the dialog, after which DoModal
 * disposes it and returns whether OK was accepted.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.gr.java_conf.ishihata.common.KDialog;

public class MJD_SessionInfo implements ActionListener, ChangeListener
{
	private KDialog dlg = null;

	private JTextField txt_max_players;
	private JTextField txt_port;
	private JCheckBox cb_kansen_open_tehai;
	private JCheckBox cb_kansen_chat_ok;
	private JCheckBox cb_perfect_sync;

	private JLabel lbl_waittime;
	private JSlider sl_waittime;

	private JCheckBox cb_limittime;
	private JLabel lbl_limittime;
	private JSlider sl_limittime;

	JButton btn_ok;
	private JButton btn_cancel;

	/**
	 * Zero is the default player limit; OK accepts only 0 to 999 and keeps the old value
	 * otherwise.
	 */
	private int d_max_players = 0;
	private int d_port        = 5514;
	private boolean d_kansen_open_tehai = false;
	private boolean d_kansen_chat_ok    = false;
	private boolean d_perfect_sync      = false;
	/**
	 * Wait time in milliseconds, as drawWaitTime shows it: 100 reads as 0.100 seconds.
	 */
	private int d_waittime    = 100;
	/**
	 * Discard limit in tenths of a second, or -1 for no limit; -1 leaves the checkbox clear.
	 */
	private int d_limittime   = -1;
	/**
	 * True only after OK passed validation during the current DoModal.
	 */
	private boolean d_res     = false;

	public MJD_SessionInfo()
	{
	}
	// Properties
	public void setMaxPlayers(int max_players)
	{
		d_max_players = max_players;
	}
	public void setPort(int port)
	{
		d_port = port;
	}
	public void setKansenOpenTehai(boolean flag)
	{
		d_kansen_open_tehai = flag;
	}
	public void setKansenChatOK(boolean flag)
	{
		d_kansen_chat_ok = flag;
	}
	public void setPerfectSync(boolean flag)
	{
		d_perfect_sync = flag;
	}
	public void setWaitTime(int waittime)
	{
		d_waittime = waittime;
	}
	public void setLimitTime(int limittime)
	{
		d_limittime = limittime;
	}

	public int getMaxPlayers()
	{
		return d_max_players;
	}
	public int getPort()
	{
		return d_port;
	}
	public boolean getKansenOpenTehai()
	{
		return d_kansen_open_tehai;
	}
	public boolean getKansenChatOK()
	{
		return d_kansen_chat_ok;
	}
	public boolean getPerfectSync()
	{
		return d_perfect_sync;
	}
	public int getWaitTime()
	{
		return d_waittime;
	}
	public int getLimitTime()
	{
		return d_limittime;
	}
	//
	// ShowDialog
	//
	public boolean DoModal(Frame frame)
	{
		int nl = 0;
		// Reset so a result from an earlier call is not returned if this one is cancelled.
		d_res = false;

		dlg = new KDialog(frame, "セッション情報", true);

		txt_max_players = new JTextField(5);
		txt_port = new JTextField(5);
		cb_kansen_open_tehai = new JCheckBox("観戦者に手牌を公開する", d_kansen_open_tehai);
		cb_kansen_chat_ok = new JCheckBox("観戦者の発言を許可する", d_kansen_chat_ok);
		cb_perfect_sync = new JCheckBox("完全な同期", d_perfect_sync);

		lbl_waittime = new JLabel();
		// A negative stored wait time starts the slider at 100 ms, inside its 0 to 3000 range.
		int n = d_waittime >= 0 ? d_waittime : 100;
		sl_waittime = new JSlider(0, 3000, n);

		cb_limittime = new JCheckBox("捨て牌に時間制限を設ける", (d_limittime >= 0));
		lbl_limittime = new JLabel();
		// With no limit the slider still needs a position, so it starts at 100 (10.0 seconds)
		// while the checkbox is off.
		n = d_limittime >= 0 ? d_limittime : 100;
		sl_limittime = new JSlider(0, 3000, n);

		btn_ok = new JButton("OK");
		btn_cancel = new JButton("キャンセル");

		btn_ok.addActionListener(this);
		btn_cancel.addActionListener(this);

		sl_waittime.addChangeListener(this);
		sl_limittime.addChangeListener(this);

		dlg.setResizable(false);

		Container con = dlg.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		con.setLayout(gbl);

		////////////////////////////////////////////////////////////
		gbc.gridx = 0;
		// nl is the next free grid row; each section takes its row and advances it.
		gbc.gridy = nl++;
		gbc.gridwidth = 5;
		JLabel lbl = new JLabel("作成するセッションの情報を入力してください。");
		gbl.setConstraints(lbl, gbc);
		con.add(lbl);
		////////////////////////////////////////////////////////////
		gbc.gridy = nl++;
		gbc.gridwidth = 1;
		lbl = new JLabel("最大接続者数");
		gbl.setConstraints(lbl, gbc);
		con.add(lbl);
		gbc.gridx = 1;
		gbl.setConstraints(txt_max_players, gbc);
		con.add(txt_max_players);
		gbc.gridx = 3;
		lbl = new JLabel("ポート");
		gbl.setConstraints(lbl, gbc);
		con.add(lbl);
		gbc.gridx = 4;
		gbl.setConstraints(txt_port, gbc);
		con.add(txt_port);
		////////////////////////////////////////////////////////////
		gbc.gridy = nl++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbl.setConstraints(cb_kansen_open_tehai, gbc);
		con.add(cb_kansen_open_tehai);
		////////////////////////////////////////
		gbc.gridy = nl++;
		gbl.setConstraints(cb_kansen_chat_ok, gbc);
		con.add(cb_kansen_chat_ok);
		////////////////////////////////////////
		// 手牌公開と同じ行の右側
		gbc.gridy = nl - 2;
		gbc.gridx = 3;
		gbl.setConstraints(cb_perfect_sync, gbc);
		con.add(cb_perfect_sync);
		////////////////////////////////////////////////////////////
		gbc.gridy = nl++;
		gbc.gridx = 0;
		lbl = new JLabel("次の人がツモるまでの時間");
		gbl.setConstraints(lbl, gbc);
		con.add(lbl);
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbl.setConstraints(lbl_waittime, gbc);
		con.add(lbl_waittime);
		gbc.gridx = 3;
		lbl = new JLabel("秒");
		gbl.setConstraints(lbl, gbc);
		con.add(lbl);
		////////////////////////////////////////
		gbc.gridy = nl++;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbl.setConstraints(sl_waittime, gbc);
		con.add(sl_waittime);
		////////////////////////////////////////////////////////////
		gbc.gridy = nl;
		// The limit-time panel spans five rows and the full width, so nl jumps by five to put the
		// buttons below it.
		nl += 5;
		gbc.gridheight = 5;
		JPanel limit_time_panel = new JPanel();
		gbl.setConstraints(limit_time_panel, gbc);
		limit_time_panel.setBorder(new TitledBorder("制限時間"));
		con.add(limit_time_panel);

		gbc.gridy = nl++;
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbl.setConstraints(btn_ok, gbc);
		con.add(btn_ok);
		gbc.gridx = 3;
		gbl.setConstraints(btn_cancel, gbc);
		con.add(btn_cancel);

		////////////////////////////////////////////////////////////
		// 制限時間設定
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		limit_time_panel.setLayout(gbl);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbl.setConstraints(cb_limittime, gbc);
		limit_time_panel.add(cb_limittime);
		////////////////////////////////////////
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		lbl = new JLabel("制限時間");
		gbl.setConstraints(lbl, gbc);
		limit_time_panel.add(lbl);
		gbc.gridx = 2;
		gbl.setConstraints(lbl_limittime, gbc);
		limit_time_panel.add(lbl_limittime);
		gbc.gridx = 3;
		lbl = new JLabel("秒");
		gbl.setConstraints(lbl, gbc);
		limit_time_panel.add(lbl);
		////////////////////////////////////////
		gbc.gridy = 2;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbl.setConstraints(sl_limittime, gbc);
		limit_time_panel.add(sl_limittime);
		////////////////////////////////////////////////////////////

		// ダイアログ表示時、OKをFocus
		dlg.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				btn_ok.requestFocus();
			}
		});

		dlg.getRootPane().setDefaultButton(btn_ok);

		// Text fields and labels are filled only after every component exists; drawWaitTime and
		// drawLimitTime read the sliders' starting values.
		txt_max_players.setText(Integer.toString(d_max_players));
		txt_port.setText(Integer.toString(d_port));

		drawWaitTime();
		drawLimitTime();

		dlg.pack();
		dlg.setLocationRelativeTo(frame);
		// Created with the modal flag, so this call is expected to return once actionPerformed
		// hides the dialog; dispose then releases it.
		dlg.setVisible(true);
		dlg.dispose();

		return d_res;
	}
	//
	// Waitのラベル更新
	//
	private void drawWaitTime()
	{
		int n = sl_waittime.getValue();
		// Splits milliseconds into seconds and a three-digit remainder: 1500 becomes 1.500, 50
		// becomes 0.050.
		String s = MessageFormat.format("{0,number,##0}.{1,number,000}",
												new Object[] { new Integer(n / 1000), new Integer(n % 1000) });
		lbl_waittime.setText(s);
	}
	//
	// Limitのラベル更新
	//
	private void drawLimitTime()
	{
		int n = sl_limittime.getValue();
		// Splits tenths into whole seconds and one digit: 305 becomes 30.5, 3000 becomes 300.0.
		String s = MessageFormat.format("{0,number,##0}.{1,number,0}",
												new Object[] { new Integer(n / 10), new Integer(n % 10) });
		lbl_limittime.setText(s);
	}
	//
	// 		(ChangeListener)スライダの移動時コールされる。
	//
	public void stateChanged(ChangeEvent e)
	{
		Object src = e.getSource();
		if (src == sl_waittime)
			drawWaitTime();
		else if (src == sl_limittime)
			drawLimitTime();
	}
	//
	// 		(ActionListener)ボタンを押した時にコールされる。
	//
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btn_ok)
		{
			int port = 0;
			try
			{
				// A non-numeric entry throws and leaves port at 0, which the range check rejects.
				port = Integer.parseInt(txt_port.getText());
			}
			catch (Exception err)
			{
			}
			if (port <= 0 || port >= 65536)
			{
				JOptionPane.showMessageDialog(dlg, "ポート番号が無効です。", "入力エラー", JOptionPane.ERROR_MESSAGE);
				txt_port.requestFocus();
				// Returns without hiding, so the dialog stays open for correction and no setting
				// is stored.
				return;
			}
			d_port = port;

			int max_players = -1;
			try
			{
				// A parse failure leaves -1, and any value outside 0..999 is ignored, so the
				// previous limit stays.
				max_players = Integer.parseInt(txt_max_players.getText());
			}
			catch (Exception err)
			{
			}
			if (max_players >= 0 && max_players <= 999)
				d_max_players = max_players;

			d_kansen_open_tehai = cb_kansen_open_tehai.isSelected();
			d_kansen_chat_ok = cb_kansen_chat_ok.isSelected();
			d_perfect_sync = cb_perfect_sync.isSelected();
			d_waittime = sl_waittime.getValue();

			// An unchecked box stores -1 whatever the slider shows.
			if (cb_limittime.isSelected())
				d_limittime = sl_limittime.getValue();
			else
				d_limittime = -1;

			d_res = true;
		}
		else
		{
			// Cancel stores nothing, so the getters still return the values from before DoModal.
			d_res = false;
		}

		dlg.setVisible(false);
	}
}
