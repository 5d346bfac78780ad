/*
 * Gathers game-start options in a modal tabbed dialog and returns whether Start was pressed.
 * DoModal first builds user_player_list from the player files on disk, then fills each tab from
 * its arguments and the public result fields, and shows the dialog. On Start, actionPerformed has
 * each tab write back its values and copies them into the public fields, which the caller reads
 * afterward. Cancel closes the dialog, leaving those fields unchanged and ok_flag false.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import jp.gr.java_conf.ishihata.common.KDialog;

//
// game start option dialog
//
public class MJD_Start implements ActionListener
{
	private boolean ok_flag = false;

	private KDialog dlg;
	private JButton btn_cancel;
   JButton btn_start;

	// 各パネル
	private MentsuPanel mentsu_panel;
	private Rule1Panel rule1_panel;
	private Rule2Panel rule2_panel;
	private Rule3Panel rule3_panel;
	private WinSizePanel winsize_panel;
	private AutoSaveKyokuPanel autosavekyoku_panel;

	private RULE rule;

	// 参加可能なユーザープレイヤセット
	private Vector user_player_list = new Vector();		// { "プレイヤ名", "USDファイル名(パスを含む)" }
	//
	// プレイヤデータを読み込む
	//
	private void setUserPlayerList()
	{
		// Rebuilt on each DoModal; the default entry always comes first with a null path, even
		// when the directory is missing or unreadable and the method returns early.
		user_player_list.removeAllElements();

		user_player_list.add(new String[] {" - Default -", null });		// 標準

		// USD_DIRECTORYの一覧を読み込む
		File usd_dir = new File(MJ_Player.USD_DIRECTORY);
		boolean isDirectory = false;	// usd_dirがディレクトリであるか。
		try
		{
			isDirectory = usd_dir.isDirectory();
		}
		catch (Exception ex)
		{
			return;
		}

		if (! isDirectory)
		{
			return;
		}

		// ＵＳＤファイル一覧
		File[] files = null;
		try
		{
			files = usd_dir.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					// Case-insensitive match, so .USD files are listed too.
					return name.toLowerCase().endsWith(".usd");
				}
			});
		}
		catch (Exception ex)
		{
			return;
		}

		// listFiles returns null when the directory cannot be read.
		if (files == null)
		{
			return;
		}
		int count = files.length;

		// ＵＳＤファイルを読み出す
		MJ_PlayerInfo pi = new MJ_PlayerInfo();
		for(int i = 0 ; i < count; i++)
		{
			// One MJ_PlayerInfo is reused for every file; a file whose Load returns false is
			// skipped and adds no entry.
			if (pi.Load(files[i].getPath()))
			{
				user_player_list.add(new String[] {new String(pi.name), files[i].getPath()});
			}
		}
	}
	//
	// 実行
	//
	public boolean DoModal(Frame frame, Vector mentsu_list, Class[] player_class, RULE rule, boolean small_size_flag, boolean auto_shufl_flag)
	{
		this.rule = rule;
		ok_flag = false;
		setUserPlayerList();

		dlg = new KDialog(frame, "ゲーム開始", true);

		dlg.setResizable(false);

		JTabbedPane tabpane = new JTabbedPane();

		// 面子
		mentsu_panel = new MentsuPanel();
		// The member panel takes this object's auto_shufl_flag field, not the parameter, and
		// setMentsu ticks its checkbox from it, so the field is set first.
		mentsu_panel.autoshufl_flag = this.auto_shufl_flag;
		// usd_fname holds the player file picked on the last Start press on this object, null
		// before that.
		mentsu_panel.setMentsu(dlg, mentsu_list, player_class, user_player_list, usd_fname, small_size_flag, auto_shufl_flag);
		tabpane.addTab("面子", mentsu_panel);

		// ルール1
		rule1_panel = new Rule1Panel();
		// All three rule tabs are given the same RULE object.
		rule1_panel.setRule(this.rule);
		tabpane.addTab("ルール1", rule1_panel);

		// ルール2
		rule2_panel = new Rule2Panel();
		rule2_panel.setRule(this.rule);
		tabpane.addTab("ルール2", rule2_panel);

		// ルール3
		rule3_panel = new Rule3Panel();
		rule3_panel.setRule(this.rule);
		tabpane.addTab("ルール3", rule3_panel);

		// ウィンドウサイズ
		winsize_panel = new WinSizePanel();
		// Seeded from the field, which holds the value kept by the last Start press on this
		// object, false before that.
		winsize_panel.setSmallSizeFlag(this.small_size_flag);
		tabpane.addTab("ウィンドウサイズ", winsize_panel);

		// 局の自動保存
		autosavekyoku_panel = new AutoSaveKyokuPanel();
		// Seeded from the public fields, which keep the values from the last Start press or
		// whatever a caller stored there.
		autosavekyoku_panel.setAutoSaveKyoku(auto_save_kyoku_flag, auto_save_kyoku_path, auto_gen_path_flag);	// パスの設定
		tabpane.addTab("局の自動保存", autosavekyoku_panel);

		// ボタン
		btn_cancel = new JButton("キャンセル");
		btn_cancel.addActionListener(this);
		btn_start = new JButton("ゲーム開始");
		btn_start.addActionListener(this);

		Container con = dlg.getContentPane();
		con.add(btn_start, BorderLayout.CENTER);
		con.add(btn_cancel, BorderLayout.EAST);
		con.add(tabpane, BorderLayout.NORTH);

		// ダイアログ表示時、開始ボタンをFocus
		dlg.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				btn_start.requestFocus();
			}
		});

		dlg.getRootPane().setDefaultButton(btn_start);

		dlg.pack();
		dlg.setLocationRelativeTo(frame);
		// ok_flag was cleared at the top of DoModal, so it is true here only if Start was pressed
		// while the dialog was open.
		dlg.setVisible(true);

		return ok_flag;
	}
	//
	// Events
	//
	public void actionPerformed(ActionEvent e)
	{
		// Each tab's update method runs before its public fields are read; any other source, i.e.
		// cancel, only closes the dialog.
		if (e.getSource() == btn_start)
		{
			// 面子を保持
			mentsu_panel.updateMentsu();
			server_flag = mentsu_panel.server_flag;
			client_flag = mentsu_panel.client_flag;
			usd_fname = mentsu_panel.usd_fname;
			auto_shufl_flag = mentsu_panel.autoshufl_flag;

			// ルール1を保持
			rule1_panel.updateRule();

			// ルール2を保持
			rule2_panel.updateRule();

			// ルール3を保持
			rule3_panel.updateRule();

			// ウィンドウサイズを保持
			winsize_panel.updateSmallSizeFlag();
			small_size_flag = winsize_panel.small_size_flag;

			// 自動保存を保持
			autosavekyoku_panel.updateAutoSaveKyoku();
			auto_save_kyoku_flag = autosavekyoku_panel.autosave_flag;
			auto_gen_path_flag = autosavekyoku_panel.autogen_flag;
			auto_save_kyoku_path = autosavekyoku_panel.autosave_path;

			ok_flag = true;
		}
		dlg.setVisible(false);
		dlg.dispose();
	}
	//
	// Data
	//
	public String usd_fname = null;
	public boolean small_size_flag = false;
	public boolean auto_save_kyoku_flag = false;
	public boolean auto_gen_path_flag = false;
	public String auto_save_kyoku_path = "";		// 棋譜の保存先のディレクトリ
	public boolean auto_shufl_flag = false;

	public boolean server_flag = false;
	public boolean client_flag = false;
}
