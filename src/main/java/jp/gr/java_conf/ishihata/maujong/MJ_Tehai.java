/*
 * Holds a sorted hand of up to 14 tile codes, lists each distinct way to split it into groups, and
 * then works out which tile kinds complete it. add_hai and delete_hai keep tehai ordered by kind,
 * which is the low six bits of each code. analize must run after the hand changes: it walks the
 * tiles recursively with a bitmask of used positions and stores each new split in tehai_s.
 * set_machi then reads those stored splits, together with the counts mss, mkos, akas and mkas, to
 * mark waits per kind.
 */
package jp.gr.java_conf.ishihata.maujong;

/* 手牌を保持し、面子・塔子・対子などの構成に分解して解析する */
public class MJ_Tehai {

  public int nakis;
  public byte[] naki_jun = new byte[4];
  public boolean mc_kokushi_flag;	/* set by set_machi */

  /* for Minshun expression */
  public int[] minshun_source = new int[4];
  /* for Meikan expression */
  public int mkas;
  public int akas;
  public int mkos;
  public int mss;
  public int[] minkan = new int[4];
  public int[] minkan_source = new int[4];
  public int[][] minkan_hai = new int[4][4];
  public int[] ankan = new int[4];
  public int[][] ankan_hai = new int[4][4];
  public int[] minshun = new int[4];
  public int[][] minshun_hai = new int[3][4];
  public int[] minkou = new int[4];
  public int[] minkou_source = new int[4];
  public int[][] minkou_hai = new int[3][4];

  /**
   * Number of valid entries in tehai, at most 14.
   */
  public int tehai_max;
  /**
   * Number of distinct splits stored; tehai_s[tehai_s_max] is the working record that analize_part
   * fills.
   */
  public int tehai_s_max;
  /**
   * Per split, set to 1 when set_machi found a wait for it.
   */
  public byte[] tehai_s_tenpai_form_flag = new byte[100];
  public TEHAI[] tehai_s = new TEHAI[100];
  public int[] tehai = new int[14];

  /**
   * All 100 records are created once here and reused by every analize call.
   */
  public MJ_Tehai(){
    for(int i = 0; i < 100; i++){
      tehai_s[i] = new TEHAI();
    }
    initialize();
  }

  /**
   * The argument is passed along but never read by the shown code. Starting from an empty working
   * record and mask 0, the recursion fills tehai_s[0..tehai_s_max-1].
   */
  public void analize(int s){
    tehai_s_max = 0;
    inittehai_s(0);
    analize_part(0, s);
  }

  /**
   * Two splits are equal only if all six counts and the used prefixes of the six arrays match;
   * entries past a count are ignored.
   */
  protected boolean tehai_s_cmp(TEHAI x,TEHAI y){
    int i;

    if(x.ts!=y.ts) return(false);
    if(x.ass!=y.ass) return(false);
    if(x.akos!=y.akos) return(false);
    if(x.bs!=y.bs) return(false);
    if(x.rps!=y.rps) return(false);
    if(x.kcs!=y.kcs) return(false);

    for(i=0;i<x.ts;i++)
      if(x.toitsu[i]!=y.toitsu[i]) return(false);

    for(i=0;i<x.ass;i++)
      if(x.anshun[i]!=y.anshun[i]) return(false);

    for(i=0;i<x.akos;i++)
      if(x.ankou[i]!=y.ankou[i]) return(false);

    for(i=0;i<x.bs;i++)
      if(x.bara[i]!=y.bara[i]) return(false);

    for(i=0;i<x.rps;i++)
      if(x.ryanpen[i]!=y.ryanpen[i]) return(false);

    for(i=0;i<x.kcs;i++)
      if(x.kanchan[i]!=y.kanchan[i]) return(false);

    return(true);
  }
  /**
   * Copies only the used prefix of each array, so entries past the counts keep whatever dest held
   * before.
   */
  protected void tehai_s_copy(TEHAI dest,TEHAI src) {
    int i;

    dest.ts=src.ts;
    dest.ass=src.ass;
    dest.akos=src.akos;
    dest.bs=src.bs;
    dest.rps=src.rps;
    dest.kcs=src.kcs;
    for(i=0;i<dest.ts;i++)
      dest.toitsu[i]=src.toitsu[i];
    for(i=0;i<dest.ass;i++)
      dest.anshun[i]=src.anshun[i];
    for(i=0;i<dest.akos;i++)
      dest.ankou[i]=src.ankou[i];
    for(i=0;i<dest.bs;i++)
      dest.bara[i]=src.bara[i];
    for(i=0;i<dest.rps;i++)
      dest.ryanpen[i]=src.ryanpen[i];
    for(i=0;i<dest.kcs;i++)
      dest.kanchan[i]=src.kanchan[i];
  }

  /**
   * Bit i of t marks position i as used. Each branch pushes onto the working record, recurses,
   * then pops, so on return the record is as it was.
   */
  protected void analize_part(int t,int a){
    int tmp,i,j;
    int num;
    int pos,poss;

    /* get the position */
    for(i=0;i<tehai_max;i++) if((t&(1<<i))==0) break;
    if(i==tehai_max) {
      /* save tehai_s[tehai_s_max] */
      for(pos=0;pos<tehai_s_max;pos++)
        if(tehai_s_cmp(tehai_s[pos],tehai_s[tehai_s_max])==true)
          break;
      // A new split is copied into the next slot, which then becomes the working record; the saved
      // copy keeps its values because later pops act on the new slot. Once 99 splits are stored,
      // further ones are dropped.
      if(pos==tehai_s_max) {
	if(tehai_s_max >= 99) return;
        tehai_s_copy(tehai_s[tehai_s_max+1],tehai_s[tehai_s_max]);
        tehai_s_max++;
      }
      return;
    }
    tmp=tehai[i]&0x3f;
    // Kinds below 27 form three runs of nine, and num is the place within a run; for example, kind
    // 16 gives 7.
    num=tmp%9;

    /* more than two toitsu? */
    int mentsu_kakusei;
    // With more than two toitsu, later steps only try pairs or one leftover piece.
    if(tehai_s[tehai_s_max].ts > 2) mentsu_kakusei= 1; else mentsu_kakusei= 0;

    /* whether mentsu exists? */
    int mentsu_set;
    mentsu_set=tehai_s[tehai_s_max].akos +
      tehai_s[tehai_s_max].ass +
      tehai_s[tehai_s_max].rps +
      tehai_s[tehai_s_max].kcs + mss + mkos + akas + mkas;

    /* bara */
    if((tehai_s[tehai_s_max].bs +
        tehai_s[tehai_s_max].rps +
        tehai_s[tehai_s_max].kcs) == 0){ /* both ryanpen and kanchan not appear */
      // A split holds at most one leftover piece: a single tile, a ryanpen or a kanchan, because
      // any of them blocks the others.
      tehai_s[tehai_s_max].bara[tehai_s[tehai_s_max].bs++]=tmp;
      analize_part(t|(1<<i), a);
      tehai_s[tehai_s_max].bs--;
      // A ryanpen needs num<8 so that tmp+1 stays in the same run, and a kanchan needs num<7 for
      // tmp+2; for example, num 7 allows only a ryanpen.
      if((tmp<27)&&(mentsu_kakusei == 0)){
        /* ryanpen */
        if(num<8){
          poss=search(tmp+1,i+1,t);
          if(poss>=0){
            tehai_s[tehai_s_max].ryanpen[tehai_s[tehai_s_max].rps++]=tmp;
            analize_part(t|(1<<i)|(1<<poss), a);
            tehai_s[tehai_s_max].rps--;
          }
        }
        /* kanchan */
        if(num<7){
          poss=search(tmp+2,i+1,t);
          if(poss>=0){
            tehai_s[tehai_s_max].kanchan[tehai_s[tehai_s_max].kcs++]=tmp;
            analize_part(t|(1<<i)|(1<<poss), a);
            tehai_s[tehai_s_max].kcs--;
          }
        }
      }
    }
    /* toitsu */
    int flag=0;
    if(i<(tehai_max-1)){
      // A pair can only use positions i and i+1, since sorting puts same-kind tiles next to each
      // other. More than two pairs are allowed only while no group is counted.
      if(((mentsu_set==0) || (tehai_s[tehai_s_max].ts < 2))
         &&((t&(1<<(i+1)))==0)
         &&((tehai[i+1]&0x3f)==tmp)){
      j=tehai_s[tehai_s_max].ts;
        // Refusing a pair of the same kind as the last pair keeps four equal tiles from becoming
        // two pairs.
        if(j==0){
          flag=1;
        } else if(tehai_s[tehai_s_max].toitsu[j-1]!=tmp) {
          flag=1;
        }
        if(flag==1){
          tehai_s[tehai_s_max].toitsu[tehai_s[tehai_s_max].ts++]=tmp;
          analize_part(t|(3<<i), a);
          tehai_s[tehai_s_max].ts--;
        }
      }
    }

    /* more than two toitsu: no mentsu allowed */
    if(mentsu_kakusei == 1) return;

    /* ankou */
    if(i<(tehai_max-2)){
      // Positions i+1 and i+2 must be unused and of the same kind; 7<<i marks all three positions.
      if(((t&(3<<(i+1)))==0)
         &&((tehai[i+1]&0x3f)==tmp)
         &&((tehai[i+2]&0x3f)==tmp)){
        tehai_s[tehai_s_max].ankou[tehai_s[tehai_s_max].akos++]=tmp;
        analize_part(t|(7<<i), a);
        tehai_s[tehai_s_max].akos--;
      }
    }

    /* anshun */
    if(tmp<27){
      if(num<7){
        poss=search(tmp+1,i+1,t);
        if(poss>=0){
          // The third tile is searched for after the second one, so the three positions differ;
          // for example, kinds 3, 4 and 5 can be at any unused places.
          int poss2=search(tmp+2,poss+1,t);
          if(poss2>=0){
            tehai_s[tehai_s_max].anshun[tehai_s[tehai_s_max].ass++]=tmp;
            analize_part(t|(1<<i)|(1<<poss)|(1<<poss2), a);
            tehai_s[tehai_s_max].ass--;
          }
        }
      }
    }
    return;
  }
  /**
   * Returns the first unused position at or after s whose kind equals tmp, or -1.
   */
  public int search(int tmp,int s,int t){
    int i;
    for(i=s;i<tehai_max;i++)
      if(((t&(1<<i))==0)&&((tehai[i]&0x3f)==tmp)) break;
    if(i<tehai_max)
      return(i);
    else
      return(-1);
  }
  /**
   * Works like the other search but compares tehai[i]&mask with c, so the mask can include bits
   * above the kind.
   */
  public int search(int c,int s,int d,int mask){
    int i;
    for(i=s;i<tehai_max;i++)
      if(((d&(1<<i))==0)&&((tehai[i]&mask)==c)) break;
    if(i<tehai_max)
      return(i);
    else
      return(-1);
  }

  /* return; inserted position */
  public int add_hai(int c){
    int i,j;
    /* Tehai Full */
    if(tehai_max >= 14) return(-1);

    /* 不正な牌の仕様を拒む */
    if (c < 0) return(-1);
    if ((c & 0x3f) >= 34) return(-1);

    for(i=0;i<tehai_max;i++){
      // Inserts before the first tile of a larger kind, or before an entry equal to c with bit
      // 0x40 set; for example, kinds 3,5,5 with 4 added gives position 1.
      if(((tehai[i]&0x3f)>(c&0x3f))||((c|0x40)==tehai[i])) break;
    }
    for(j=tehai_max;j>i;j--) tehai[j]=tehai[j-1];
    tehai[i]=c;
    tehai_max++;
    return(i);
  }

  public void delete_hai(int h){
    int j;
    // Positions at or past the end are ignored; later tiles shift down by one place.
    if(h>=tehai_max) return;
    tehai_max--;
    for(j=h;j<tehai_max;j++) tehai[j]=tehai[j+1];
  }
  public void set_machi(int[] h){
    int i,j;
    int num;

    // h is indexed by kind and needs at least 34 entries; for normal splits, bit i of h[kind]
    // means split i waits on that kind.
    for(i=0;i<34;i++) h[i] = 0;
    mc_kokushi_flag = false;  /* set false */

    // The special form is tried only when analize stored no split and 13 tiles are held.
    if(((tehai_s_max==0)&&(tehai_max==13))==true){
      /* 国士無双 */
      int pair=0;
      // Walks the 13 RULE.YAOCHU entries against tehai by exact value. One entry may match twice
      // and one may be missing (j); a second duplicate or a second miss stops the loop early.
      for(j=-1,num=0,i=0;i<13;i++){
          if(num<tehai_max && tehai[num]==RULE.YAOCHU[i]){
            num++;
            if(num<tehai_max && tehai[num]==RULE.YAOCHU[i]){
              if(pair!=0) break;
              else { pair=1; num++; }
            }
        } else if(j>=0) break;
        else j=i;
      }
      if(i>=13){
        // With nothing missing, every listed kind is a wait; otherwise only the missing one is.
        if(j<0){
          for(i=0;i<13;i++) h[RULE.YAOCHU[i]] = 1;
        } else
          h[RULE.YAOCHU[j]] = 1;
        mc_kokushi_flag = true;
      }
    } else {
      for(i=0;i<tehai_s_max;i++){
        tehai_s_tenpai_form_flag[i]= 0;
        // Splits with more than two leftover tiles are not checked.
        if(tehai_s[i].bs<=2){
          // Six pairs plus one tile wait on that tile, unless it repeats a pair kind.
          if(tehai_s[i].ts==6){
            num = tehai_s[i].bara[0];
            for(j = 0; j < 6; j++) {
              if(tehai_s[i].toitsu[j] == num) break;
            }
            if(j == 6) {
              h[num] |= 1 << i;
              tehai_s_tenpai_form_flag[i]= 1;
              continue;
            }
          }
          // Hand groups plus outside groups: four leaves a single tile to wait on, while three
          // needs either two pairs or one pair plus a ryanpen or kanchan.
          if((tehai_s[i].ass+tehai_s[i].akos+mss+mkos+akas+mkas)>=3){
            if((tehai_s[i].ass+tehai_s[i].akos+mss+mkos+akas+mkas)==4){
              h[tehai_s[i].bara[0]]|=1<<i;
              tehai_s_tenpai_form_flag[i]= 1;
            } else
              if(tehai_s[i].ts==2){
                /* シャンポン待ち */
                h[tehai_s[i].toitsu[0]]|=1<<i;
                h[tehai_s[i].toitsu[1]]|=1<<i;
                tehai_s_tenpai_form_flag[i]= 1;
              } else
                if(tehai_s[i].ts==1){
                  // A ryanpen at place q waits on each end that is in range; for example, q 0
                  // waits only on kind+2 and q 7 only on kind-1. A kanchan waits on the middle
                  // kind.
                  if(tehai_s[i].rps!=0){
                    int num2 = tehai_s[i].ryanpen[0];
                    int q = num2%9;
                    if(q>0) h[num2-1]|=1<<i;
                    if(q<7) h[num2+2]|=1<<i;
                    tehai_s_tenpai_form_flag[i]= 1;
                  }
                  if(tehai_s[i].kcs!=0){
                    h[tehai_s[i].kanchan[0] + 1]|=1<<i;
                    tehai_s_tenpai_form_flag[i]= 1;
                  }
                }
            }
	}
      }
    }
  }
  /**
   * Resets only the counts; array contents stay but are ignored past them.
   */
  protected void inittehai_s(int i) {
    tehai_s[i].bs = tehai_s[i].ts = tehai_s[i].ass = tehai_s[i].akos = tehai_s[i].rps = tehai_s[i].kcs = 0;
  }
  /**
   * Empties the hand and the stored splits without clearing array contents.
   */
  public void initialize(){
    tehai_max=0;
    tehai_s_max=0;
    /* for Meikan expression */
    nakis= mss= mkos= akas= mkas= 0;
  }
  public int search_rev(int tmp){
    int i;

    // Returns the last position of kind tmp, or -1 when it is absent, since the loop ends at -1.
    for(i=tehai_max-1;i>=0;i--) if((tehai[i]&0x3f)==tmp) break;
    return(i);
  }
}
