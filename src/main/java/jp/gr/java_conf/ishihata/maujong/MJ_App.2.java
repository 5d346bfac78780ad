package jp.gr.java_conf.ishihata.maujong;

public class MJ_App {

    public NetIF    netIF    =null;
    public boolean  server_flag; // サーバとして参加する
    public boolean  client_flag; // クライアントとして参加する
    public int      netMessageCount;
    public int      speed;
    public int      game_condition = 1;
    public MJ_Ba    ba;
    public MJ_Player[] player = new MJ_Player[4];
    public MJ_Interface iface = new MJ_Interface(this);

    // *************************
    // * ゲーム進行ルーチン群
    // *************************
    /**
     * 起親決め
     * 
     * @return 起親
     */
    public int oyakime() {
        int r=0;
        byte[] msg = new byte[3];
        iface.set_initial_screen();
        
        // Bit 0 cleared ends the game, so it is checked again after every blocking call.
        if((game_condition & 1)==0) return 0;
        if(client_flag == false) ba.ThrowSaikoros();
        int from[] = new int[1];
        int kind[] = new int[1];
        int[] length = new int[1];
        if(server_flag) {
            msg[0] = 2;
            // Packs both dice into one byte, sai2 in the upper bits and sai1 in the low 3 bits.
            // For example, sai1=4 and sai2=5 gives (5<<3)|4 = 44, and the largest value, 6 and 6,
            // gives 54, which fits in a byte.
            msg[1] = (byte)((ba.sai2 << 3)|ba.sai1);
            netIF.Send(-1, msg, 2);
        }else if(client_flag) {
            while(true) {
                if(netMessageCount != 0) {
                    // メッセージ受信
                    length[0] = 0x1000;
                    r = (GetNetMessage(from,kind,msg,length) ? 0:1);
                    if(r == 0) {
                        if(from[0] >= 0) {
                            // Other messages, and dice bytes out of range, are dropped while the
                            // loop keeps waiting.
                            if(msg[0] == 2 && isValidSaikoro(msg[1])) {
                                Synchronize();
                                // サイコロ目取得
                                ba.sai1 = ((int)msg[1]) & 0x7;
                                ba.sai2 = ((int)msg[1]) >> 3;
                                break;
                            }
                        }
                    }
                }else{
                    iface.PickMessage();
                    if((game_condition & 1)==0) return 0;
                }
            }
        }
        iface.throw_saikoro(ba.sai1, ba.sai2, ba);
        if((game_condition & 1)==0) return 0;
        // Moves the dealer (sai1+sai2-1)%4 seats onward. A total of 7 moves it 2 seats, and a
        // total of 5 or 9 keeps the same seat.
        ba.oya = (ba.oya +(ba.sai1 + ba.sai2 - 1)%4)%4;
        // 席順の決定
        for(int i=0; i<4; i++) {
            player[(ba.oya + i)%4].cha = i;
        }
        iface.put_scores();
        if((game_condition & 1)==0) return 0;
        if(speed > 0)
        {
            iface.timewait(500);
            iface.timewait(0);
        }
        if((game_condition & 1)==0) return 0;
        if(server_flag) Synchronize();
        if((game_condition & 1)==0) return 0;
        
        // The second throw is counted from the dealer set by the first one, and its result is the
        // returned 起親.
        if(client_flag == false) ba.ThrowSaikoros();
        if(server_flag) {
            msg[0] = 2;
            msg[1] = (byte)((ba.sai2 << 3)|ba.sai1);
            netIF.Send(-1, msg, 2);
        }else if(client_flag) {
            while(true){
                if(netMessageCount != 0) {
                    // メッセージ受信
                    length[0] = 0x1000;
                    r = (GetNetMessage(from,kind,msg,length) ? 0:1);
                    if(r == 0) {
                        if(from[0] >= 0) {
                            if(msg[0] == 2 && isValidSaikoro(msg[1])) {
                                Synchronize();
                                // サイコロ目取得
                                ba.sai1 = ((int)msg[1]) & 0x7;
                                ba.sai2 = ((int)msg[1]) >> 3;
                                break;
                            }
                        }
                    }
                }else{
                    iface.PickMessage();
                    if((game_condition & 1)==0) return 0;
                }
            }
        }
        iface.throw_saikoro(ba.sai1, ba.sai2, ba);
        if((game_condition & 1)==0) return 0;
        ba.oya = (ba.oya +(ba.sai1 + ba.sai2 - 1)%4)%4;                // 親を決定。
        // 席順の決定
        for(int i=0; i<4; i++) {
            player[(ba.oya + i)%4].cha = i;
        }
        iface.put_scores();
        if((game_condition & 1)==0) return 0;
        if(speed > 0)
        {
            iface.timewait(500);
            iface.timewait(0);
        }
        if(server_flag) Synchronize();
        return ba.oya;
    }

    /**
     * 牌の配布
     */
    public void deal_hai() {
        int j = ba.oya;    // 起親

        // 4個づつ配る
        for(int i=0; i<12; i++) {
            int playerNo = j%4;
            for(int k=0; k<4; k++) {
                player[playerNo].tehai.add_hai(ba.get_nexttsumo());
            }
            j++;
        }
        // ４個配り終えたら、最後に一個ずつ
        for(int i=0; i<4; i++) {
            int playerNo = j%4;
            player[playerNo].tehai.add_hai(ba.get_nexttsumo());
            j++;
        }
        for(int i=0; i<4; i++) player[i].set_machi();
    }

    private static boolean isValidSaikoro(byte b) {
        int s1 = ((int)b) & 0x7;
        // A negative byte shifts to a negative s2, so the range check rejects it along with any 0
        // or 7 face.
        int s2 = ((int)b) >> 3;
        return s1 >= 1 && s1 <= 6 && s2 >= 1 && s2 <= 6;
    }
}
