/*
 * Loads sound files from URLs into numbered slots of bytes and formats, and plays a slot on a
 * newly obtained Clip. Initialize sets the slot count and must run before SetBuffer or Play, since
 * both reject indexes outside it. SetBuffer decodes a file into a slot. Play opens a clip on that
 * slot's bytes and format. This object listens on every clip it starts and closes the clip once
 * playback stops.
 */
package jp.gr.java_conf.ishihata.maujong;

import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound implements LineListener{
	private byte[][] sndBuffer;                           // 読み込んだサウンドファイルを格納するバイト型配列
	private AudioFormat[] sndBufferFormat;                // サウンドファイルの形式を格納する配列
	private int[] bufferFlag;                             // バッファの状態を確認するフラグ配列
    private int buffers;                                   // バッファ数     

	public Sound(){
		buffers = 0;	
		sndBuffer=null;
		sndBufferFormat=null;
		bufferFlag=null;
	}

  //初期化
  public boolean Initialize(int num){                      //バッファ数を入力
		// Slots run from 0 to num-1 and start empty, so Play returns false until SetBuffer fills a
		// slot.
		buffers=num;

    sndBuffer=new byte[buffers][];
    sndBufferFormat=new AudioFormat[buffers];

      for(int off = 0; off < buffers; off++){
          sndBuffer[off] = null;
        }                   
                  
      return true;
	}

  //終了
  public void Dispose(){
 		return;
	}

	//サウンドファイルの読み込み
	public boolean SetBuffer(int index, String filename){
		return SetBuffer(index,filename,0);
	}

	public boolean SetBuffer(int index, String filename, int type){
		// Each failure below is printed and reported as false.
		if(index<0 || index>=buffers)
			return false;

		URL url=null;
		try{
			url=new URL(filename);
		}catch(Exception e){
			System.out.println(e);
		}

		AudioInputStream ais=null;


		//ファイルをオーディオストリームに変換
		try{
			ais=AudioSystem.getAudioInputStream(url);
		}catch(Exception e){
			System.out.println(e);
			return false;
		}
		
		//ファイルフォーマットを取得
		try{
			AudioFileFormat aff=AudioSystem.getAudioFileFormat(url);
			sndBufferFormat[index]=aff.getFormat();
		}catch(Exception e){
			System.out.println(e);
			try{ais.close();}catch(Exception e2){}
			return false;
		}
		
		//サウンドファイルをオーディオストリームの形式に変換
		try{
			Clip clip=(Clip)AudioSystem.getLine(new DataLine.Info(Clip.class,sndBufferFormat[index]));
			AudioFormat format=clip.getFormat();
			// If the file's format can be converted to the one the clip line uses, the stream is
			// wrapped and that format is stored, so the bytes and format Play later uses agree.
			if(AudioSystem.isConversionSupported(format,sndBufferFormat[index])){
				ais=AudioSystem.getAudioInputStream(format,ais);
				sndBufferFormat[index]=format;
				System.out.println("Audio format conversion ok.");
			}
			// The stream is read to its end, however it delivers the data.
			sndBuffer[index] = ais.readAllBytes();
			ais.close();
		}catch(Exception e){
			System.out.println(e);
			try{ais.close();}catch(Exception e2){}
			return false;
		}
		return true;
  }
        
  //バッファに格納されているサウンドの再生
  public boolean Play(int index){
		return Play(index, 0);
  }

  public boolean Play(int index, int pan){
    if(index<0 || index>=buffers)
			return false;

    if(sndBuffer[index]==null)
			return false;

		//クリップラインを取得して再生
		Clip clip=null;
		try {
			clip=(Clip)AudioSystem.getLine(new DataLine.Info(Clip.class,sndBufferFormat[index]));
		}catch(Exception e){
			System.out.println(e);
			return false;
		}

		try{
			// The whole slot is handed to the clip, so playback starts from the first byte.
			clip.open(sndBufferFormat[index],sndBuffer[index],0,sndBuffer[index].length);
			if(clip.isControlSupported(FloatControl.Type.PAN)){
				FloatControl pctl=(FloatControl)clip.getControl(FloatControl.Type.PAN);
				// pan is divided by 2000, so 1000 gives 0.5 and -2000 gives -1.0, full left; a
				// value the control rejects throws, and Play returns false.
				pctl.setValue((float)pan/2000.0f);
			}
			// Registering this object lets update close the clip when it stops, which releases the
			// line.
			clip.addLineListener(this);
			clip.start();
		}catch(Exception e){
			System.out.println(e);
			return false;
		}
    return true;
  }
        
  private int DetectSpaceBuffer(){
		return -1;
	}
          
  public boolean GetStatus(){
		boolean play = false;
		return play; 
	}

	public void update(LineEvent e){
		if(e.getType().equals(LineEvent.Type.STOP)){
			e.getLine().close();
			System.out.println(e);
		}
	}
}
