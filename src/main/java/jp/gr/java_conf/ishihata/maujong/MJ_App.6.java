package jp.gr.java_conf.ishihata.maujong;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

import jp.gr.java_conf.ishihata.common.DataInputStreamLE;
import jp.gr.java_conf.ishihata.common.DataOutputStreamLE;

/**
 * Application-wide settings and game state. load_config and save_config persist them to
 * config_file as a signature, a version byte, then tagged entries.
 */
public class MJ_App {

    private static byte[] config_key;
    public MJD_Chat dlgChat;
    public boolean autosave_config;
    public String auto_save_kyoku_path;
    public boolean auto_save_kyoku_flag, auto_gen_kyoku_path_flag, auto_load_kyoku_flag;
    public boolean no_wait_flag;
    public int wait_time_local, limit_time_local, maxPlayers;
    public boolean repeat_kyoku_flag;
    public boolean pure_server_flag;
    public boolean server_flag, client_flag, auto_ryokai_flag;
    public boolean restart_kyoku_flag, netKyokuLogRepeatFlag;
    public int netCondition, speed;
    public boolean log_flag, first_flag, reachauto_flag, anti_chonbo_flag, auto_shufl_flag;
    public boolean perfectSyncFlag_local = false;
    public boolean com_info_save_flag, nozoki_ok_local, nozokichat_ok_local;
    public Vector address_list = new Vector();
    public int netMessageCount;
    public String usd_fname = null;
    public Vector ai_list = new Vector();
    public Class[] mentsu = new Class[4];
    public RULE rule = new RULE();
    public RULE rule_local = new RULE();
    public MJ_Interface iface = new MJ_Interface(this);
    public MJ_Player[] player = new MJ_Player[4];
    public int game_condition = 1;
    public boolean mentsu_changed_flag;
    private Class[] changed_mentsu = null;
    private static String config_file;

    /**
     * Returns false only if the file is missing, its leading bytes differ from config_key, or its
     * version is above 13. Once entries start, a read error or a cut-off entry just ends loading,
     * keeping every value set so far, and the method still returns true.
     */
    public boolean load_config() {
        FileInputStream fis1;
        DataInputStreamLE dis;
        int i;
        int j;
        int version;

        //Konfiguration einlesen
        try {
            fis1 = new FileInputStream(config_file);
        } catch (Exception _ex) {
            return false;
        }

        // dis and fis1 read the same stream, so each entry must consume exactly the bytes
        // save_config wrote for it, or every later tag is misread.
        dis = new DataInputStreamLE(fis1);

        byte[] iBytes = new byte[config_key.length];

        try {
            // A file shorter than the signature is treated as not a config file.
            if (fis1.read(iBytes) != config_key.length) {
                fis1.close();

                return false;
            }

            for (j = 0; j < config_key.length; ++j) {
                if (iBytes[j] != config_key[j]) {
                    fis1.close();

                    return false;
                }
            }
        } catch (Exception _ex) {
            return false;
        }

        try {
            version = fis1.read();

            // Older versions are accepted so old files still load. The version is also checked by
            // entry 33.
            if (version > 13) {
                fis1.close();

                return false;
            }
        } catch (Exception _ex) {
            return false;
        }

        // Any exception inside the entry loop lands in the empty catch below and ends loading
        // quietly.
        try {
            do {
                // End of file at a tag boundary is the normal way out of the loop.
                if ((i = fis1.read()) < 0) {
                    break;
                }

                // length of the entry's data
                j = dis.readInt();

                switch (i) {
                    case 1:
                        // Tag 1 holds four class names, each with its own length prefix, and is
                        // read without using j. The name is matched against MJP_User, MJP_Remote,
                        // then ai_list.
                        for (int i2 = 0; i2 < 4; ++i2) {
                            int j_ = dis.readInt();

                            byte[] ba = new byte[j_];
                            fis1.read(ba);
                            String s = "";

                            // If decoding fails, s stays empty and falls through to the ai_list
                            // search.
                            try {
                                s = new String(ba, "US-ASCII");
                            } catch (Exception _ex) {
                            }

                            if (s.equals(MJP_User.class.getName())) {
                                mentsu[i2] = MJP_User.class;
                            } else if (s.equals(MJP_Remote.class.getName())) {
                                mentsu[i2] = MJP_Remote.class;
                            } else {
                                // This reuses i, which the switch no longer needs. i < 0 after the
                                // loop means no match.
                                for (i = ai_list.size() - 1; i >= 0; --i) {
                                    Class c = (Class) ai_list.get(i);

                                    if (c.getName().equals(s)) {
                                        mentsu[i2] = c;
                                        break;
                                    }
                                }

                                if (i < 0) {
                                    System.out.println("Load config warning : class " + s + " is not found.");
                                    // An unmatched name falls back to the first AI class, so
                                    // ai_list must be filled before loading. If it is empty, the
                                    // exception ends loading.
                                    mentsu[i2] = (Class) ai_list.get(0);
                                }
                            }
                        }

                        break;

                    case 2:
                        i = fis1.read();
                        // Low bit set, read byte shifted up by 4; for example, 2 gives 1 | 32 =
                        // 33. A later tag 54 overwrites this slot.
                        rule_local.yaku_han[4] = (short) (1 | i << 4);
                        break;

                    case 3:
                        rule_local.sakizuke = (byte) fis1.read();
                        break;

                    case 4:
                        rule_local.pao = (byte) fis1.read();
                        break;

                    case 5:
                        rule_local.ron_sel = (byte) fis1.read();
                        break;

                    case 6:
                        rule_local.mochiten = dis.readInt();
                        break;

                    case 7:
                        rule_local.buttobi = (byte) fis1.read();
                        break;

                    case 8:
                        rule_local.wareme = (byte) fis1.read();
                        break;

                    case 9:
                        rule_local.aka5 = (byte) fis1.read();
                        break;

                    case 10:
                        iface.small_size_flag = fis1.read() > 0;
                        break;

                    case 11:
                        iface.key_assign_num = fis1.read();
                        break;

                    case 12:
                        reachauto_flag = fis1.read() > 0;
                        break;

                    case 13:
                        iface.sound_flag = fis1.read() > 0;
                        break;

                    case 14:
                        iface.openmode_flag = fis1.read() > 0;
                        break;

                    case 15:
                        // Older speed form: 0 maps to 1 and any other value to 0. save_config
                        // writes tag 18 instead.
                        speed = (fis1.read() == 0) ? 1 : 0;
                        break;

                    case 16:
                        iface.fukidashi_flag = fis1.read() > 0;
                        break;

                    case 17:
                        rule_local.sha_nyu = dis.readInt();
                        break;

                    case 18:
                        speed = fis1.read();
                        break;

                    case 19:
                        rule_local.kuikae = (byte) fis1.read();
                        break;

                    case 20:
                        rule_local.aka5man = (byte) fis1.read();
                        break;

                    case 21:
                        rule_local.aka5pin = (byte) fis1.read();
                        break;

                    case 22:
                        rule_local.aka5so = (byte) fis1.read();
                        break;

                    case 23:
                        rule_local.uradora = (byte) fis1.read();
                        break;

                    case 24:
                        rule_local.kan_ura = (byte) fis1.read();
                        break;

                    case 25:
                        // String entries are j bytes of UTF-16BE. If decoding fails, the field
                        // keeps its previous value.
                        iBytes = new byte[j];
                        fis1.read(iBytes);

                        try {
                            iface.graphics_gsf = new String(iBytes, "UTF-16BE");
                        } catch (Exception _ex) {
                        }

                        break;

                    case 26:
                        iBytes = new byte[j];
                        fis1.read(iBytes);

                        try {
                            usd_fname = new String(iBytes, "UTF-16BE");
                        } catch (Exception _ex) {
                        }

                        break;

                    case 27:
                        rule_local.score0reach = (byte) fis1.read();
                        break;

                    case 28:
                        rule_local.ryansiba_ari = (byte) fis1.read();
                        break;

                    case 29:
                        rule_local.dora_plus = (byte) fis1.read();
                        break;

                    case 30:
                        com_info_save_flag = fis1.read() > 0;
                        break;

                    case 31:
                        i = fis1.read();
                        server_flag = (i & 1) > 0;
                        // Bit 0 is server and any higher bit is client; for example, 3 sets both.
                        client_flag = (i >> 1) > 0;
                        break;

                    case 32:
                        log_flag = fis1.read() > 0;
                        break;

                    case 33:
                        rule_local.furiten_reach = (byte) fis1.read();

                        if ((version < 13) && (rule.furiten_reach > 0)) {
                            rule.furiten_reach = 3;
                        }

                        break;

                    case 34:
                        rule_local.nan_nyu = dis.readInt();
                        break;

                    case 35:
                        rule_local.karaten_ok = (byte) fis1.read();
                        break;

                    case 36:
                        rule_local.pinzumo = (byte) fis1.read();
                        break;

                    case 37:
                        i = fis1.read();
                        // Older boolean form mapped to 15 or 0. Tag 51 carries the raw byte.
                        rule_local.noten_oyanagare = (i > 0) ? (byte) 15 : (byte) 0;
                        break;

                    case 38:
                        auto_ryokai_flag = fis1.read() > 0;
                        break;

                    case 39:
                        // A count, then that many readUTF strings. They are appended to
                        // address_list, not replacing it.
                        i = dis.readInt();

                        for (int k = 0; k < i; ++k) {
                            address_list.add(dis.readUTF());
                        }

                        break;

                    case 41:
                        nozoki_ok_local = fis1.read() > 0;
                        break;

                    case 42:
                        maxPlayers = dis.readInt();
                        break;

                    case 43:
                        wait_time_local = dis.readInt();
                        break;

                    case 44:
                        nozokichat_ok_local = fis1.read() > 0;
                        break;

                    case 45:
                        autosave_config = fis1.read() > 0;
                        break;

                    case 50:
                        rule_local.kan_after_reach = (byte) fis1.read();
                        break;

                    case 51:
                        rule_local.noten_oyanagare = (byte) fis1.read();
                        break;

                    case 52:
                        rule_local.nananana_mangan = (byte) fis1.read();
                        break;

                    case 53:
                        rule_local.topoya_agariend = (byte) fis1.read();
                        break;

                    case 54:
                        // j / 4 ints. Only the first 46 are stored; extras are still read so the
                        // stream stays aligned. For example, j = 184 gives 46.
                        for (i = 0; i < j / 4; ++i) {
                            int p = dis.readInt();

                            if (i < 46) {
                                rule_local.yaku_han[i] = (short) p;
                            }
                        }

                        break;

                    case 55:
                        limit_time_local = dis.readInt();
                        break;

                    case 56:
                        anti_chonbo_flag = fis1.read() > 0;
                        break;

                    case 57:
                        rule_local.dblron_chonbo = (byte) fis1.read();
                        break;

                    case 58:
                        iface.window_placement.x = dis.readInt();
                        iface.window_placement.y = dis.readInt();
                        break;

                    case 59:
                        auto_shufl_flag = fis1.read() > 0;
                        break;

                    case 60:
                        // At most 9 bytes go into funcButtonMap and the rest are skipped. For
                        // example, j = 12 reads 9 and skips 3.
                        i = j;

                        if (i > 9) {
                            i = 9;
                        }

                        for (int k = 0; k < i; ++k) {
                            iface.funcButtonMap[k] = fis1.read();
                        }

                        fis1.skip(j - i);
                        break;
                    
                    case 61:
                        auto_save_kyoku_flag = fis1.read() > 0;
                        break;

                    case 62:
                        auto_gen_kyoku_path_flag = fis1.read() > 0;
                        break;

                    case 63:
                        iBytes = new byte[j];
                        fis1.read(iBytes);

                        try {
                            auto_save_kyoku_path = new String(iBytes, "UTF-16BE");
                        } catch (Exception _ex) {
                        }

                        break;

                    case 64:
                        iface.right_click_menu_flag = fis1.read() > 0;
                        break;
                    case 65:
                        perfectSyncFlag_local = fis1.read() > 0;
                        break;                        
                    default:
                        // Unknown or retired tags are skipped by their length, so files with extra
                        // tags still parse.
                        fis1.skip(j);
                        break;
                }
            } while (true);
        } catch (Exception _ex) {
        }

        try {
            fis1.close();
        } catch (Exception _ex) {
            return false;
        }

        return true;
    }

    /**
     * Save user's desired configuration.
     */
    public boolean save_config() {
        // Writes the layout load_config reads: config_key, version 13, then tag byte, int length,
        // payload. The version must not exceed the 13 that load_config accepts.
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(config_file);
        } catch (Exception _ex) {
            return false;
        }

        // Once the file is open, write errors are swallowed and the method still returns true.
        try {
            DataOutputStreamLE dos = new DataOutputStreamLE(fos);

            fos.write(config_key);

            //Version
            fos.write(13);

            byte nBytes[] = null;

            // Tag 1 is written only when mentsu[0] is set, and then all four entries are read.
            if (mentsu[0] != null) {
                fos.write(1);

                byte[][] mentsuNames = new byte[4][];

                int requestSize = 0;

                for (int i = 0; i < 4; ++i) {
                    try {
                        mentsuNames[i] = mentsu[i].getName().getBytes("US-ASCII");
                    } catch (Exception _ex) {
                    }

                    requestSize += mentsuNames[i].length;
                }

                // load_config reads tag 1 by its per-name lengths, not by this value.
                dos.writeInt(4 * (4 + requestSize));
                for (int i = 0; i < 4; ++i) {
                    dos.writeInt(mentsuNames[i].length);
                    fos.write(mentsuNames[i]);
                }
            }

            fos.write(3);
            dos.writeInt(1);
            fos.write(rule_local.sakizuke);
            fos.write(4);
            dos.writeInt(1);
            fos.write(rule_local.pao);
            fos.write(5);
            dos.writeInt(1);
            fos.write(rule_local.ron_sel);
            fos.write(6);
            dos.writeInt(4);
            dos.writeInt(rule_local.mochiten);
            fos.write(7);
            dos.writeInt(1);
            fos.write(rule_local.buttobi);
            fos.write(8);
            dos.writeInt(1);
            fos.write(rule_local.wareme);
            fos.write(9);
            dos.writeInt(1);
            fos.write(rule_local.aka5);
            fos.write(10);
            dos.writeInt(1);
            fos.write(iface.small_size_flag ? 1 : 0);
            fos.write(11);
            dos.writeInt(1);
            fos.write(iface.key_assign_num);
            fos.write(12);
            dos.writeInt(1);
            fos.write(reachauto_flag ? 1 : 0);
            fos.write(13);
            dos.writeInt(1);
            fos.write(iface.sound_flag ? 1 : 0);
            fos.write(14);
            dos.writeInt(1);
            fos.write(iface.openmode_flag ? 1 : 0);
            // Speed is saved under tag 18. Tag 15 is only read.
            fos.write(18);
            dos.writeInt(1);
            fos.write(speed);
            fos.write(16);
            dos.writeInt(1);
            fos.write(iface.fukidashi_flag ? 1 : 0);
            fos.write(17);
            dos.writeInt(4);
            dos.writeInt(rule_local.sha_nyu);
            fos.write(19);
            dos.writeInt(1);
            fos.write(rule_local.kuikae);
            fos.write(20);
            dos.writeInt(1);
            fos.write(rule_local.aka5man);
            fos.write(21);
            dos.writeInt(1);
            fos.write(rule_local.aka5pin);
            fos.write(22);
            dos.writeInt(1);
            fos.write(rule_local.aka5so);
            fos.write(23);
            dos.writeInt(1);
            fos.write(rule_local.uradora);
            fos.write(24);
            dos.writeInt(1);
            fos.write(rule_local.kan_ura);

            // The tag is written after getBytes succeeds, so a failed encoding drops the whole
            // entry rather than leaving a partial one.
            if (iface.graphics_gsf != null) {
                try {
                    nBytes = iface.graphics_gsf.getBytes("UTF-16BE");

                    fos.write(25);
                    dos.writeInt(nBytes.length);
                    fos.write(nBytes);
                } catch (Exception _ex) {
                }
            }

            if (usd_fname != null) {
                try {
                    nBytes = usd_fname.getBytes("UTF-16BE");

                    fos.write(26);
                    dos.writeInt(nBytes.length);
                    fos.write(nBytes);
                } catch (Exception _ex) {
                }
            }

            fos.write(27);
            dos.writeInt(1);
            fos.write(rule_local.score0reach);
            fos.write(28);
            dos.writeInt(1);
            fos.write(rule_local.ryansiba_ari);
            fos.write(29);
            dos.writeInt(1);
            fos.write(rule_local.dora_plus);
            fos.write(30);
            dos.writeInt(1);
            fos.write(com_info_save_flag ? 1 : 0);
            fos.write(31);
            dos.writeInt(1);
            // Packs server into bit 0 and client into bit 1, matching tag 31 on load.
            fos.write((server_flag ? 1 : 0) | (client_flag ? 2 : 0));
            fos.write(32);
            dos.writeInt(1);
            fos.write(log_flag ? 1 : 0);
            fos.write(33);
            dos.writeInt(1);
            fos.write(rule_local.furiten_reach);
            fos.write(34);
            dos.writeInt(4);
            dos.writeInt(rule_local.nan_nyu);
            fos.write(35);
            dos.writeInt(1);
            fos.write(rule_local.karaten_ok);
            fos.write(36);
            dos.writeInt(1);
            fos.write(rule_local.pinzumo);
            fos.write(38);
            dos.writeInt(1);
            fos.write(auto_ryokai_flag ? 1 : 0);

            if (address_list != null) {
                fos.write(39);

                // The list is built in memory first so its byte size is known before the length
                // field is written.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                DataOutputStreamLE tmos = new DataOutputStreamLE(bos);
                tmos.writeInt(address_list.size());

                for (Iterator it = address_list.iterator(); it.hasNext();) {
                    tmos.writeUTF((String) it.next());
                }

                dos.writeInt(bos.size());
                fos.write(bos.toByteArray());
            }

            fos.write(41);
            dos.writeInt(1);
            fos.write(nozoki_ok_local ? 1 : 0);
            fos.write(42);
            dos.writeInt(4);
            dos.writeInt(maxPlayers);
            fos.write(43);
            dos.writeInt(4);
            dos.writeInt(wait_time_local);
            fos.write(44);
            dos.writeInt(1);
            fos.write(nozokichat_ok_local ? 1 : 0);
            fos.write(45);
            dos.writeInt(1);
            fos.write(autosave_config ? 1 : 0);
            fos.write(50);
            dos.writeInt(1);
            fos.write(rule_local.kan_after_reach);
            fos.write(51);
            dos.writeInt(1);
            fos.write(rule_local.noten_oyanagare);
            fos.write(52);
            dos.writeInt(1);
            fos.write(rule_local.nananana_mangan);
            fos.write(53);
            dos.writeInt(1);
            fos.write(rule_local.topoya_agariend);
            fos.write(54);
            // 184 = 46 ints × 4 bytes, matching the 46 slots load_config keeps.
            dos.writeInt(184);

            for (int i = 0; i < 46; ++i) {
                dos.writeInt(rule_local.yaku_han[i]);
            }

            fos.write(55);
            dos.writeInt(4);
            dos.writeInt(limit_time_local);
            fos.write(56);
            dos.writeInt(1);
            fos.write(anti_chonbo_flag ? 1 : 0);
            fos.write(57);
            dos.writeInt(1);
            fos.write(rule_local.dblron_chonbo);
            fos.write(58);
            // 8 = two ints, x and y.
            dos.writeInt(8);

            // Saves the main window's current location, so mainWnd must exist when saving.
            Point p = iface.mainWnd.getLocation();

            dos.writeInt(p.x);
            dos.writeInt(p.y);
            fos.write(59);
            dos.writeInt(1);
            fos.write(auto_shufl_flag ? 1 : 0);

            fos.write(60);
            // Exactly 9 bytes, the same cap load_config applies.
            dos.writeInt(9);
            for (int i = 0; i < 9; ++i) {
                fos.write(iface.funcButtonMap[i]);
            }

            fos.write(61);
            dos.writeInt(1);
            fos.write(auto_save_kyoku_flag ? 1 : 0);

            fos.write(62);
            dos.writeInt(1);
            fos.write(auto_gen_kyoku_path_flag ? 1 : 0);

            if (auto_save_kyoku_path != null) {
                try {
                    nBytes = auto_save_kyoku_path.getBytes("UTF-16BE");

                    fos.write(63);
                    dos.writeInt(nBytes.length);
                    fos.write(nBytes);
                } catch (Exception _ex) {
                }
            }

            fos.write(64);
            dos.writeInt(1);
            fos.write(iface.right_click_menu_flag ? 1 : 0);

            fos.write(65);
            dos.writeInt(1);
            fos.write(perfectSyncFlag_local ? 1 : 0);

            fos.close();
        } catch (Exception _ex) {
        }

        return true;
    }

    /**
     * Shows the start dialog. On cancel it returns false with rule already pointing at rule_local.
     * On OK it copies the choices back, resets per-game network and repeat flags, closes chat and
     * sets game_condition to 2.
     */
    public boolean start_check() {
        make_user_list();
        // rule and rule_local become the same object, so dialog edits to rule_local are seen
        // through rule.
        rule = rule_local;
        MJD_Start dst = new MJD_Start();
        dst.auto_shufl_flag = auto_shufl_flag;
        dst.auto_save_kyoku_flag = auto_save_kyoku_flag;
        dst.auto_gen_path_flag = auto_gen_kyoku_path_flag;
        dst.auto_save_kyoku_path = auto_save_kyoku_path;
        dst.usd_fname = usd_fname;
        dst.small_size_flag = iface.small_size_flag;

        if (!dst.DoModal(iface.mainWnd, ai_list, mentsu, rule_local, server_flag, client_flag)) {
            return false;
        }

        rule = rule_local;

        if (iface.small_size_flag != dst.small_size_flag) {
            iface.small_size_flag = dst.small_size_flag;
            iface.set_window_size();
        }

        server_flag = dst.server_flag;
        client_flag = dst.client_flag;
        auto_shufl_flag = dst.auto_shufl_flag;
        pure_server_flag = false;
        no_wait_flag = false;
        netKyokuLogRepeatFlag = false;
        repeat_kyoku_flag = false;
        restart_kyoku_flag = false;
        netCondition = 0;

        // The message counter is reset only for a purely local game.
        if (!server_flag && !client_flag) {
            netMessageCount = 0;
        }

        auto_save_kyoku_flag = dst.auto_save_kyoku_flag;
        auto_gen_kyoku_path_flag = dst.auto_gen_path_flag;
        auto_save_kyoku_path = dst.auto_save_kyoku_path;
        auto_load_kyoku_flag = false;

        if (dlgChat != null) {
            dlgChat.dispose();
            dlgChat = null;
        }

        iface.SetMenuChat(false);
        SavePlayerInfo();
        // usd_fname takes the dialog value only after SavePlayerInfo has run.
        usd_fname = dst.usd_fname;
        first_flag = true;
        game_condition = 2;

        return true;
    }

    /**
     * Only offered once players exist. The dialog's choice is kept in changed_mentsu with
     * mentsu_changed_flag set; mentsu itself is left unchanged here.
     */
    public boolean CheckChangeMentsu() {
        if (player[0] == null) {
            return false;
        }

        MJD_ChangeMentsu dcm = new MJD_ChangeMentsu(this);

        if (!dcm.DoModal(iface.mainWnd)) {
            return false;
        }

        mentsu_changed_flag = true;
        changed_mentsu = dcm.getChangedMentsu();

        return true;
    }
}
