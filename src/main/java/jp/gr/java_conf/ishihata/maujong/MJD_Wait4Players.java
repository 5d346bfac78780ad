/*
 * Shows the "waiting for players" dialog with four seat panels, each with a status label, a name
 * label, a join button and a player-type combo box. User input is recorded as flags that another
 * thread reads. A join click marks the player in that slot in joinButtonInfo, and on the server a
 * combo choice stores a player class in playerChangedInfo. Each handler then notifies
 * m_app.iface.pick_message_obj so the waiting thread wakes, reads getJoinPlayerNo or
 * getPlayerChangeArray, and clears the flags. Screen slot k shows player (k + kijun_plno) % 4, and
 * ShowJoinButton maps a player back to a slot.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jp.gr.java_conf.ishihata.common.KDialog;
import jp.gr.java_conf.ishihata.mj_ai.MJ_AI;

// プレイヤー到着待ちクラス
public class MJD_Wait4Players
	implements ActionListener, ItemListener
{
	public MJD_Wait4Players(MJ_App app)
	{
		// hdwnd starts null so dispose does nothing until Create has built the dialog.
		m_app = app;
		hdwnd = null;

		for (int i = 0; i < 4; i++) {
			joinButtonInfo[i] = false;
			playerChangedInfo[i] = null;
		}
	}

	public void clearJoinFlag()
	{
		for (int i = 0; i < 4; i++) {
			joinButtonInfo[i] = false;
		}
	}

	public int getJoinPlayerNo()
	{
		// Returns the lowest player number whose flag is set, or -1 if none is set; with flags for
		// players 1 and 3 set it returns 1.
		for (int i = 0; i < 4; i++) {
			if (joinButtonInfo[i]) return i;
		}
		return -1;
	}

	public void clearPlayerChangeFlag()
	{
		for (int i = 0; i < 4; i++) {
			playerChangedInfo[i] = null;
		}
	}

	public void clearPlayerChangeFlag(int plno)
	{
		playerChangedInfo[plno] = null;
	}

	public Class[] getPlayerChangeArray()
	{
		// Returns the field itself, not a copy, so the caller sees later changes made by
		// itemStateChanged.
		return playerChangedInfo;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object target = e.getSource();

		// Find which of the four join buttons fired, set the flag of the player shown in that
		// slot, then wake the thread waiting on pick_message_obj so it can read the flag.
		int k = 0;
		while (k < 4 && target != btns_join[k]) ++k;
		if (k < 4) {
			// The flag is indexed by player number, not slot: with kijun_plno 2, the button in
			// slot 3 marks player (3 + 2) % 4 = 1.
			joinButtonInfo[(k + m_app.kijun_plno) % 4] = true;
			synchronized(m_app.iface.pick_message_obj) {
				m_app.iface.pick_message_obj.notify();
			}
		}

		return;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Only the server fills mentsu_list in Create, so on clients combo events are ignored.
		if (!m_app.server_flag) return;

		Object target = e.getSource();

		int k = 0;
		while (k < 4 && target != cmbs_mentsu[k]) ++k;
		if (k < 4) {
			// Combo index si maps directly into mentsu_list[k] because both were filled in step;
			// index 0 is the placeholder entry, whose class is null, so choosing it clears the
			// request.
			int si = cmbs_mentsu[k].getSelectedIndex();
			try {
				playerChangedInfo[(k + m_app.kijun_plno) % 4]
				= (Class)mentsu_list[k].get(si);
			} catch(Exception ex) {}
			// The waiter is notified even when the lookup threw and the entry was left unchanged.
			synchronized(m_app.iface.pick_message_obj) {
				m_app.iface.pick_message_obj.notify();
			}
		}

		return;
	}

/*
	プレイヤー待ちのダイアログボックスを開く。
	戻り値は常にTRUE。
*/
	public boolean Create(Frame h)
	{
		hdwnd = new KDialog(h, "プレイヤー待ち", false);
		hdwnd.setResizable(false);
		hdwnd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		Container parent = hdwnd.getContentPane();
		parent.setLayout(new BorderLayout());

		JLabel t=new JLabel("ゲームに参加するプレイヤーを待っています。");
		parent.add(t,BorderLayout.NORTH);

		JPanel p=new JPanel();
		p.setLayout(new BorderLayout());
		parent.add(p,BorderLayout.CENTER);

		// These are BorderLayout position names, so slot 0, the kijun player, sits at the bottom,
		// and the others go East, North and West.
		String[] place = {"South", "East", "North", "West"};

		// One constraints object is reused for every component, so each field that was not reset
		// carries over: the combo keeps gridy 1 from the join button, and gridx and gridy are set
		// again at the start of each slot.
		GridBagConstraints lc=new GridBagConstraints(); // layout constraints

		for (int i = 0; i < 4; i++) {
			GridBagLayout lt = new GridBagLayout();
			Container c = new Panel();
			c.setLayout(lt);
			p.add(c, place[i]);

			lbls_player_ok[i] = new JLabel("-");
			lc.gridx = 0;
			lc.gridy = 0;
			lc.gridwidth = 1;
			lt.setConstraints(lbls_player_ok[i], lc);
			c.add(lbls_player_ok[i]);

	        lbls_player_name[i] = new JLabel();
			lc.gridx = 1;
			lc.gridwidth = 2;
			lt.setConstraints(lbls_player_name[i], lc);
			c.add(lbls_player_name[i]);

			btns_join[i] = new JButton("参加");
			btns_join[i].addActionListener(this);
			lc.gridy = 1;
			lc.gridwidth = 1;
			lt.setConstraints(btns_join[i], lc);
			c.add(btns_join[i]);

			cmbs_mentsu[i] = new JComboBox();
			cmbs_mentsu[i].setEnabled(false);
			lc.gridx = 2;
			lt.setConstraints(cmbs_mentsu[i], lc);
			c.add(cmbs_mentsu[i]);
		}

		// Each combo and its mentsu_list are built in parallel: the placeholder with null, then
		// each exchangeable AI class, then PLAYER only if thisPlayer is set, then REMOTE.
		if (m_app.server_flag) {
			for (int i = 0; i < 4; ++i) {
				mentsu_list[i] = new Vector();
			}
			for (int i = 0; i < 4; ++i) {
				cmbs_mentsu[i].setEnabled(true);
				cmbs_mentsu[i].addItem("変更");
				mentsu_list[i].add(null);
			}

			Iterator it = m_app.ai_list.iterator();
			while (it.hasNext()) {
				Class cls = (Class)it.next();
				MJ_AI ai;
				try {
					// A class that cannot be instantiated is skipped; the temporary instance is
					// used only for isExchangeable and getName.
					ai = (MJ_AI)cls.newInstance();
				} catch(Exception ex) {
					continue;
				}
				if (ai.isExchangeable()) {
					String name = ai.getName();
					for (int i = 0; i < 4; ++i) {
						cmbs_mentsu[i].addItem(name);
						mentsu_list[i].add(cls);
					}
				}
			}

			for (int i = 0; i < 4; ++i) {
				if (m_app.thisPlayer != null) {
					cmbs_mentsu[i].addItem("PLAYER");
					mentsu_list[i].add(MJP_User.class);
				}
				cmbs_mentsu[i].addItem("REMOTE");
				mentsu_list[i].add(MJP_Remote.class);
				cmbs_mentsu[i].setSelectedIndex(0);
			}
		}
		// Listeners are attached only after the lists are filled and index 0 is selected, so setup
		// changes do not reach itemStateChanged.
		for (int i = 0; i < 4; ++i) {
			cmbs_mentsu[i].addItemListener(this);
		}

		hdwnd.pack();
		hdwnd.setLocationRelativeTo(h);
		hdwnd.setVisible(true);
		return true;
	}

/*
	Createで作ったダイアログボックスを閉じる。
*/
	public void dispose()
	{
		// Clearing hdwnd makes repeated calls harmless no-ops.
		if (hdwnd != null) {
			hdwnd.setVisible(false);
			hdwnd.dispose();
			hdwnd = null;
		}
	}

/*
	プレイヤーの名前をセットする。
	参加済みのプレイヤーは「o」にして、プレイヤー名を表示させる。
	未参加のプレイヤーの名前は表示させない。

	join: Joinボタンを有効にする際はTRUE
	戻り値は常にTRUE。
*/
	public boolean SetPlayersName(boolean join)
	{
		for (int k = 0; k < 4; ++k) {
			// k is the screen slot and i is the player number shown there; ShowJoinButton below
			// takes the player number.
			int i = (k + m_app.kijun_plno) % 4;

			MJ_Player pi = m_app.player[i];
			// A non-zero auto_flag is shown as an open seat whose button follows join; any other
			// seat shows "o" with the name and a disabled button.
			if (pi.auto_flag != 0) {
				lbls_player_ok[k].setText("-");
				lbls_player_name[k].setText("");
				ShowJoinButton(i, join);
			} else {
				lbls_player_ok[k].setText("o");
				lbls_player_name[k].setText(pi.name);
				ShowJoinButton(i, false);
			}
		}

		return true;
	}

/*
	指定プレイヤーのJoinボタンの有効・無効を切り替える。

	plno: プレイヤー番号
	join: Joinボタンを有効にする際はTRUE
	戻り値は常にTRUE。
*/
	public boolean ShowJoinButton(int plno, boolean join)
	{
		// Inverse of the slot mapping: plno 1 with kijun_plno 2 gives -1, then 3, the slot whose
		// button marks player 1.
		int i = plno - m_app.kijun_plno;
		if (i < 0) i += 4;

		btns_join[i].setEnabled(join);
		btns_join[i].requestFocus();
		// Any pending click for this player is discarded whenever its button is re-enabled or
		// disabled.
		joinButtonInfo[plno] = false;

		return true;
	}

/*
	変数
*/

	private JLabel	lbls_player_ok[] = new JLabel[4];

	private JLabel	lbls_player_name[] = new JLabel[4];

	private JButton	btns_join[] = new JButton[4];

	private JComboBox cmbs_mentsu[] = new JComboBox[4];

	/**
	 * Per-slot classes matching the combo entries by index; these remain null on clients.
	 */
	private Vector mentsu_list[] = new Vector[4];

	private MJ_App m_app;

	private KDialog hdwnd;
	/**
	 * Indexed by player number, as is playerChangedInfo.
	 */
	private boolean joinButtonInfo[] = new boolean[4];
	private Class playerChangedInfo[] = new Class[4];
}
