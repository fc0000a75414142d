/*
 * Foreground service that captures the screen, and on API 29 and up the playback audio, through a
 * MediaProjection and streams it to a static Sink. onStartCommand posts the ongoing notification,
 * obtains the projection and tries a hardware H.264 encoder fed by a virtual display. If the
 * encoder fails, it falls back to JPEG frames read from an ImageReader. Encoder output is pulled
 * by a drain thread, and audio by a thread that downmixes to mono. Both loop on volatile flags
 * that the stop methods clear. onDestroy tears everything down and reports ended to the sink.
 */
package com.weltetor.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenService extends Service {
  static final String TAG="weltetor-screen";
  /**
   * Callbacks arrive on the drain, audio and handler threads, not the main thread. info carries
   * small JSON status strings; config carries codec parameter sets that precede video chunks;
   * frame carries a Base64 JPEG.
   */
  interface Sink{void info(String json);void video(byte[] data,boolean key,long pts);void config(byte[] data);void audio(byte[] pcm,int length);void frame(String jpeg,int width,int height);void ended();}
  /**
   * Every use copies this into a local first, so a sink cleared by another thread between the null
   * check and the call cannot cause a NullPointerException.
   */
  static volatile Sink sink;
  /**
   * Read and reset by the drain thread, which then asks the encoder for a sync frame; it has no
   * effect in JPEG mode.
   */
  static volatile boolean keyRequested;
  private static final String CHANNEL="screen_share",STOP="com.weltetor.app.STOP_SCREEN";
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private HandlerThread thread;
  /**
   * JPEG throttling state: last is the wall-clock time of the last sent frame, every the minimum
   * gap in milliseconds.
   */
  private long last,every=100;
  private int quality=70;
  private MediaCodec encoder;
  private Thread drainThread,audioThread;
  private AudioRecord audio;
  /**
   * Loop conditions for the drain and audio threads; volatile so that clearing them from the stop
   * methods is seen by those threads.
   */
  private volatile boolean encoding,audioOn;

  @Override public int onStartCommand(Intent intent,int flags,int startId){
    // The notification's Detener action sends this action back to the service to end the share.
    if(intent!=null&&STOP.equals(intent.getAction())){stopSelf();return START_NOT_STICKY;}
    NotificationManager nm=getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CHANNEL,"Compartir pantalla",NotificationManager.IMPORTANCE_LOW));
    PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,ScreenService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE);
    Notification note=new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle("Compartiendo tu pantalla").setContentText("Todos en la llamada ven lo que hay en tu pantalla.").setContentIntent(open).addAction(new Notification.Action.Builder(null,"Detener",stop).build()).setOngoing(true).build();
    // The service enters the foreground with the media-projection type before getMediaProjection
    // is called, since newer Android versions require such a foreground service to be running for
    // that call. Its notification id, 3, is its own: 1 is the call's and 2 the music's.
    if(Build.VERSION.SDK_INT>=29)startForeground(3,note,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);else startForeground(3,note);
    int result=intent==null?0:intent.getIntExtra("resultCode",0);
    Intent data=intent==null?null:intent.getParcelableExtra("data");
    // Missing extras fall back to a 1280-pixel longest side, 15 fps, 2.5 Mbit/s and JPEG mode.
    int maxSide=intent==null?1280:intent.getIntExtra("maxSide",1280),fps=intent==null?15:intent.getIntExtra("fps",15),bitrate=intent==null?2_500_000:intent.getIntExtra("bitrate",2_500_000);
    String mode=intent==null||intent.getStringExtra("mode")==null?"jpeg":intent.getStringExtra("mode");
    Log.i(TAG,"start mode="+mode+" maxSide="+maxSide+" fps="+fps+" bitrate="+bitrate);
    // Without an approved permission result and its data intent there is nothing to capture, so
    // the service stops at once.
    if(result!=Activity.RESULT_OK||data==null){stopSelf();return START_NOT_STICKY;}
    projection=getSystemService(MediaProjectionManager.class).getMediaProjection(result,data);
    if(projection==null){stopSelf();return START_NOT_STICKY;}
    thread=new HandlerThread(TAG);thread.start();Handler handler=new Handler(thread.getLooper());
    // If the projection is revoked by the system or user, stopSelf leads to onDestroy, which runs
    // the full teardown.
    projection.registerCallback(new MediaProjection.Callback(){@Override public void onStop(){stopSelf();}},handler);
    // The scale only shrinks, never enlarges: for a 1080×2400 screen and maxSide 1280, scale =
    // 1280/2400 ≈ 0.533, giving 576×1280.
    DisplayMetrics metrics=getResources().getDisplayMetrics();float scale=Math.min(1f,maxSide/(float)Math.max(metrics.widthPixels,metrics.heightPixels));int width,height;boolean hardware=false;String fallback="";
    if("h264".equals(mode)){
      // encoder dimensions are rounded down to multiples of 16
      width=Math.max(16,Math.round(metrics.widthPixels*scale)&~15);height=Math.max(16,Math.round(metrics.heightPixels*scale)&~15);
      // The encoder frame rate is clamped to 5–30. Success sets hardware so the JPEG path below is
      // skipped; on failure the exception message is kept for the fallback report.
      try{int rate=Math.max(5,Math.min(fps,30));startEncoder(width,height,rate,bitrate,metrics.densityDpi,handler);hardware=true;info("{\"mode\":\"h264\",\"width\":"+width+",\"height\":"+height+",\"fps\":"+rate+"}");}
      catch(Exception error){fallback=String.valueOf(error.getMessage());Log.w(TAG,"hardware encoder unavailable, falling back to JPEG",error);stopEncoder();}
    }
    // JPEG dimensions only need to be even, and the frame rate is clamped to 1–15. fallback is
    // empty when JPEG was requested directly.
    if(!hardware){
      width=Math.max(2,Math.round(metrics.widthPixels*scale)&~1);height=Math.max(2,Math.round(metrics.heightPixels*scale)&~1);
      startJpeg(width,height,Math.max(1,Math.min(fps,15)),metrics.densityDpi,handler);
      info("{\"mode\":\"jpeg\",\"width\":"+width+",\"height\":"+height+",\"fallback\":"+quote(fallback)+"}");
    }
    // Playback capture needs API 29, so older devices report audio as unsupported while video
    // continues.
    if(Build.VERSION.SDK_INT>=29)startAudioCapture();else info("{\"audio\":\"unsupported\",\"why\":\"Android 9 or older\"}");
    return START_NOT_STICKY;
  }
  /**
   * Builds a JSON string literal by hand: backslashes are doubled, double quotes become single
   * quotes, and null becomes "".
   */
  private static String quote(String text){return "\""+(text==null?"":text.replace("\\","\\\\").replace("\"","'"))+"\"";}
  private void info(String json){Sink s=sink;if(s!=null)s.info(json);}
  private void startEncoder(int width,int height,int fps,int bitrate,int dpi,Handler handler)throws Exception{
    // The encoder repeats the previous frame after 1,000,000/max(1,fps/2) µs; at 15 fps that is
    // 1,000,000/7 ≈ 142,857 µs, so a still screen still produces output. Key frames are requested
    // every 2 seconds.
    MediaFormat format=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,width,height);format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);format.setInteger(MediaFormat.KEY_BIT_RATE,bitrate);format.setInteger(MediaFormat.KEY_FRAME_RATE,fps);format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,2);format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,1_000_000L/Math.max(1,fps/2));format.setInteger(MediaFormat.KEY_PRIORITY,0);if(Build.VERSION.SDK_INT>=30)format.setInteger(MediaFormat.KEY_LATENCY,1);
    encoder=MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    // try a baseline-profile configuration first, fall back to the plain format if the codec rejects it
    MediaCodec codec=encoder;try{
      // The baseline copy takes the same keys and adds level 4 above 1280×720 pixels, otherwise
      // level 3.2. If configure throws, the codec is reset and configured with the plain format.
      MediaFormat low=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,width,height);for(String key:new String[]{MediaFormat.KEY_COLOR_FORMAT,MediaFormat.KEY_BIT_RATE,MediaFormat.KEY_FRAME_RATE,MediaFormat.KEY_I_FRAME_INTERVAL,MediaFormat.KEY_PRIORITY})low.setInteger(key,format.getInteger(key));low.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,format.getLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER));if(Build.VERSION.SDK_INT>=30)low.setInteger(MediaFormat.KEY_LATENCY,1);low.setInteger(MediaFormat.KEY_PROFILE,MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);low.setInteger(MediaFormat.KEY_LEVEL,width*height>1280*720?MediaCodecInfo.CodecProfileLevel.AVCLevel4:MediaCodecInfo.CodecProfileLevel.AVCLevel32);codec.configure(low,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
    }catch(Exception baselineUnavailable){codec.reset();codec.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);}
    // encoding is set before the drain thread exists so its loop runs immediately. The virtual
    // display mirrors the screen straight into the encoder's input surface.
    Surface surface=codec.createInputSurface();codec.start();encoding=true;display=projection.createVirtualDisplay(TAG,width,height,dpi,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,surface,null,handler);
    // Each pass first honours a pending key-frame request, then waits up to 10 ms for output. A
    // format change carries no buffer, so it only forwards SPS and PPS joined as one config block.
    // Other negative indices are retries. Buffers flagged as codec config also go to config; the
    // rest go to video with the key-frame flag and timestamp. An IllegalStateException means the
    // codec was stopped and ends the thread.
    drainThread=new Thread(() -> {MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();while(encoding){try{if(keyRequested){keyRequested=false;Bundle params=new Bundle();params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,0);codec.setParameters(params);}int out=codec.dequeueOutputBuffer(info,10_000);if(out==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat formatChanged=codec.getOutputFormat();ByteBuffer sps=formatChanged.getByteBuffer("csd-0"),pps=formatChanged.getByteBuffer("csd-1");if(sps!=null&&pps!=null){byte[] config=new byte[sps.remaining()+pps.remaining()];sps.get(config,0,sps.remaining());pps.get(config,config.length-pps.remaining(),pps.remaining());Sink s=sink;if(s!=null)s.config(config);}continue;}if(out<0)continue;ByteBuffer buffer=codec.getOutputBuffer(out);if(buffer!=null&&info.size>0){byte[] chunk=new byte[info.size];buffer.position(info.offset);buffer.get(chunk,0,info.size);Sink s=sink;if(s!=null){if((info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0)s.config(chunk);else s.video(chunk,(info.flags&MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0,info.presentationTimeUs);}}codec.releaseOutputBuffer(out,false);}catch(IllegalStateException stopped){return;}catch(Exception error){Log.w(TAG,"encoder drain",error);}}},"weltetor-screen-encoder");
    drainThread.start();
  }
  private void stopEncoder(){
    // The drain thread is given up to 300 ms to notice that encoding is false before the codec is
    // stopped and released. Stop failures are ignored so release always runs.
    encoding=false;if(drainThread!=null){try{drainThread.join(300);}catch(InterruptedException ignored){}}drainThread=null;if(encoder!=null){try{encoder.stop();}catch(Exception ignored){}encoder.release();}encoder=null;
  }
  /**
   * At 15 fps, every = 66 ms, and quality is 72 above 1280×720 pixels, otherwise 68. With two
   * buffered images, acquireLatestImage skips stale frames, and frames inside the gap are dropped
   * but still closed in finally. Padding example: width 576, pixel stride 4, row stride 2368 gives
   * 64 bytes of padding, so a 592-pixel-wide bitmap is decoded and cropped to 576.
   */
  private void startJpeg(int width,int height,int fps,int dpi,Handler handler){
    // rows may carry padding past the visible width; decode the padded image and crop it back
    every=1000/fps;quality=width*height>1280*720?72:68;reader=ImageReader.newInstance(width,height,PixelFormat.RGBA_8888,2);reader.setOnImageAvailableListener(r -> {Image image=null;try{image=r.acquireLatestImage();if(image==null)return;long now=System.currentTimeMillis();Sink s=sink;if(now-last<every||s==null)return;last=now;Image.Plane plane=image.getPlanes()[0];int pixelStride=plane.getPixelStride(),padding=plane.getRowStride()-pixelStride*width;Bitmap padded=Bitmap.createBitmap(width+padding/pixelStride,height,Bitmap.Config.ARGB_8888);padded.copyPixelsFromBuffer(plane.getBuffer());Bitmap cropped=padding==0?padded:Bitmap.createBitmap(padded,0,0,width,height);ByteArrayOutputStream bytes=new ByteArrayOutputStream();cropped.compress(Bitmap.CompressFormat.JPEG,quality,bytes);if(cropped!=padded)cropped.recycle();padded.recycle();s.frame(Base64.encodeToString(bytes.toByteArray(),Base64.NO_WRAP),width,height);}catch(Exception ignored){}finally{if(image!=null)image.close();}},handler);
    // The virtual display renders into the reader's surface on the same handler thread that runs
    // the listener.
    display=projection.createVirtualDisplay(TAG,width,height,dpi,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,reader.getSurface(),null,handler);
  }

  private void startAudioCapture(){
    try{
      if(projection==null)return;
      // Only media, game and unknown-usage playback is captured.
      AudioPlaybackCaptureConfiguration capture=new AudioPlaybackCaptureConfiguration.Builder(projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
      AudioFormat format=new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
      int min=AudioRecord.getMinBufferSize(48_000,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT);
      // The record buffer is at least 32 KB, or twice the platform minimum if that is larger.
      audio=new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(Math.max(min*2,32_768)).setAudioPlaybackCaptureConfig(capture).build();
      // An uninitialised recorder is turned into an exception so the catch reports it and frees
      // the recorder.
      if(audio.getState()!=AudioRecord.STATE_INITIALIZED)throw new IllegalStateException("AudioRecord not initialized");
      // Each read takes 3840 shorts, which is 1920 stereo frames or 40 ms at 48 kHz. Each
      // left/right pair is averaged into one little-endian sample, so 1920 frames become 3840
      // bytes. The sink learns once that capture started; an empty read sleeps 5 ms, and an
      // interrupt ends the loop.
      audio.startRecording();audioOn=true;AudioRecord record=audio;
      // downmix interleaved stereo samples to mono 16-bit little-endian PCM
      audioThread=new Thread(() -> {short[] in=new short[3840];byte[] out=new byte[in.length];boolean announced=false;while(audioOn){int read=record.read(in,0,in.length);if(read>0){int frames=read/2;for(int i=0;i<frames;i++){int mixed=(in[i*2]+in[i*2+1])/2;out[i*2]=(byte)mixed;out[i*2+1]=(byte)(mixed>>8);}Sink s=sink;if(s!=null)s.audio(out,frames*2);if(!announced){announced=true;info("{\"audio\":\"capturing\"}");}continue;}try{Thread.sleep(5);}catch(InterruptedException stopped){break;}}},"weltetor-screen-audio");
      audioThread.start();
    }catch(Throwable unavailable){Log.w(TAG,"playback capture unavailable",unavailable);info("{\"audio\":\"unavailable\",\"why\":"+quote(unavailable.getClass().getSimpleName()+": "+unavailable.getMessage())+"}");stopAudioCapture();}
  }
  private void stopAudioCapture(){
    // Clearing audioOn and interrupting stops the loop at its next check or sleep, and the
    // recorder is then stopped and released.
    audioOn=false;if(audioThread!=null)audioThread.interrupt();audioThread=null;if(audio!=null){try{audio.stop();}catch(Exception ignored){}audio.release();}audio=null;
  }
  /**
   * Audio stops first, then the display is released before the encoder so nothing draws into a
   * dead surface. The reader and projection follow, then the handler thread, and finally the sink
   * is told the share ended.
   */
  @Override public void onDestroy(){stopAudioCapture();if(display!=null)display.release();stopEncoder();if(reader!=null)reader.close();if(projection!=null)projection.stop();if(thread!=null)thread.quitSafely();display=null;reader=null;projection=null;Sink s=sink;if(s!=null)s.ended();super.onDestroy();}
  /**
   * Binding is not supported; the service is driven only by start intents and the static sink.
   */
  @Override public IBinder onBind(Intent intent){return null;}
}
