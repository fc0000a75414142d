/*
 * Turns a JSON payload into a posted system notification, one per tag. show parses the fields and,
 * on a background thread, downloads and rounds the avatar, creates the four channels once, and
 * picks a channel and style from the kind. For chat kinds on API 28 and up it rebuilds a messaging
 * style from the history map. That map is keyed by tag and shared across calls until clear removes
 * the entry. Notifications are posted and cancelled by tag with the fixed id 1, so show and clear
 * must agree on the tag.
 */
package com.weltetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Notifier {
  /**
   * Set after the first successful creation so later show calls skip recreating the channels;
   * being static, it holds for the whole process.
   */
  private static boolean channelsReady=false;
  private static final String MESSAGES="messages", MENTIONS="mentions", CALLS="calls_incoming", SOCIAL="social";
  /**
   * Keyed by notification tag; each entry is {sender title, message text}, oldest first, trimmed
   * to MAX_LINES by show and removed only by clear.
   */
  private static final Map<String,List<String[]>> history=new HashMap<>();
  private static final int MAX_LINES=5;

  private Notifier(){}

  private static void channels(NotificationManager n){
    if(channelsReady)return;
    n.createNotificationChannel(new NotificationChannel(MESSAGES,"Mensajes directos",NotificationManager.IMPORTANCE_HIGH));
    n.createNotificationChannel(new NotificationChannel(MENTIONS,"Menciones y respuestas",NotificationManager.IMPORTANCE_HIGH));
    n.createNotificationChannel(new NotificationChannel(CALLS,"Llamadas entrantes",NotificationManager.IMPORTANCE_HIGH));
    n.createNotificationChannel(new NotificationChannel(SOCIAL,"Amigos y avisos",NotificationManager.IMPORTANCE_DEFAULT));
    channelsReady=true;
  }

  /**
   * Runs on a new thread because the avatar download blocks on the network. Any exception,
   * including malformed JSON, is swallowed and nothing is posted. The default tag is kind plus the
   * current time, so untagged notifications never replace each other.
   */
  static void show(Context context,String json){
    new Thread(() -> {
      try{
        JSONObject n=new JSONObject(json);
        String kind=n.optString("kind","system"),title=n.optString("title","Weltetor"),body=n.optString("body",""),ctx=n.optString("context",""),href=n.optString("href",""),tag=n.optString("tag",kind+":"+System.currentTimeMillis());
        boolean urgent=n.optBoolean("urgent",false);
        Bitmap avatar=round(download(n.optString("icon","")));
        NotificationManager nm=context.getSystemService(NotificationManager.class);
        channels(nm);
        boolean chat=kind.equals("dm")||kind.equals("group")||kind.equals("mention")||kind.equals("reply")||kind.equals("keyword");
        // A call goes to CALLS, dm and group to MESSAGES, the other chat kinds (mention, reply,
        // keyword) to MENTIONS, and everything else, such as system or friend, to SOCIAL.
        String channel=kind.equals("call")?CALLS:(kind.equals("dm")||kind.equals("group"))?MESSAGES:chat?MENTIONS:SOCIAL;
        Intent open=new Intent(context,MainActivity.class).setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(href.startsWith("/"))open.setData(Uri.parse("https://webapp.example"+href));
        // Using tag.hashCode as the request code keeps different tags from sharing one
        // PendingIntent, while FLAG_UPDATE_CURRENT refreshes the link when the same tag is posted
        // again.
        PendingIntent pending=PendingIntent.getActivity(context,tag.hashCode(),open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder=new Notification.Builder(context,channel)
          .setSmallIcon(kind.equals("call")?android.R.drawable.sym_call_incoming:android.R.drawable.stat_notify_chat)
          .setColor(0xFF7C5CFF)
          .setContentIntent(pending)
          .setAutoCancel(!urgent)
          .setWhen(System.currentTimeMillis())
          .setShowWhen(true)
          .setGroup("weltetor:"+channel);
        if(avatar!=null)builder.setLargeIcon(avatar);
        // Person and MessagingStyle need API 28, so older devices take the plain branch. Before a
        // body is stored in history, a leading count prefix is stripped, so "3 new messages ·
        // hola" is kept as "hola". A sixth line for one tag drops the oldest.
        if(chat&&Build.VERSION.SDK_INT>=28){
          // keep the last few lines per conversation tag so the messaging style shows a short history
          // show threads and clear share the history, so each holds its lock while it reads or changes it
          synchronized(history){List<String[]> lines=history.get(tag);if(lines==null){lines=new ArrayList<>();history.put(tag,lines);}lines.add(new String[]{title,body.replaceFirst("^\\d+ new messages · ","")});while(lines.size()>MAX_LINES)lines.remove(0);
          Person self=new Person.Builder().setName("Tú").build();Notification.MessagingStyle style=new Notification.MessagingStyle(self);
          // Every chat kind except dm is shown as a group conversation, but the conversation title
          // is set only when a context string was sent.
          boolean group=!kind.equals("dm");if(group&&!ctx.isEmpty())style.setConversationTitle(ctx);style.setGroupConversation(group);
          // All rebuilt lines get the current time. Only lines whose sender equals this payload's
          // title get the avatar, because only the latest sender's icon was downloaded.
          for(String[] s:lines){Person.Builder person=new Person.Builder().setName(s[0]);if(avatar!=null&&s[0].equals(title))person.setIcon(Icon.createWithBitmap(avatar));style.addMessage(s[1],System.currentTimeMillis(),person.build());}
          builder.setStyle(style).setCategory(Notification.CATEGORY_MESSAGE);}
        }else{
          // Without a messaging style, the context is joined to the body with " · " on the
          // collapsed line and with a newline in the expanded text.
          builder.setContentTitle(title).setContentText(ctx.isEmpty()?body:ctx+" · "+body).setStyle(new Notification.BigTextStyle().bigText(ctx.isEmpty()?body:ctx+"\n"+body));
          // Calls stay ongoing, are withdrawn by the system after 45 seconds, and use the content
          // intent as the full-screen intent as well.
          if(kind.equals("call"))builder.setCategory(Notification.CATEGORY_CALL).setOngoing(true).setTimeoutAfter(45_000).setFullScreenIntent(pending,true);
          else if(kind.equals("friend"))builder.setCategory(Notification.CATEGORY_SOCIAL);
        }
        // The id is always 1, so the tag alone decides which notification is replaced; clear
        // cancels with the same pair.
        nm.notify(tag,1,builder.build());
      }catch(Exception ignored){}
    }).start();
  }

  /**
   * Dropping the history means the next message for this tag starts a new conversation list.
   */
  static void clear(Context context,String tag){
    synchronized(history){history.remove(tag);}context.getSystemService(NotificationManager.class).cancel(tag,1);
  }

  private static Bitmap download(String url){
    // Anything other than an https URL, including the empty default, yields null and no large
    // icon.
    if(url==null||!url.startsWith("https://"))return null;
    // The image is stretched to 192×192 whatever its aspect ratio. Any failure returns null, and
    // the connection is disconnected in finally either way.
    HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(4000);c.setReadTimeout(4000);try(InputStream in=c.getInputStream()){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=1;Bitmap b=BitmapFactory.decodeStream(in,null,o);if(b==null)return null;return Bitmap.createScaledBitmap(b,192,192,true);}}catch(Exception ignored){return null;}finally{if(c!=null)c.disconnect();}
  }
  private static Bitmap round(Bitmap source){
    // Draws the source as a circle of radius width/2 centred at (r,r); for the 192×192 download,
    // r=96, so the circle touches all four edges. Pixels outside it stay transparent in the new
    // ARGB bitmap.
    if(source==null)return null;Bitmap out=Bitmap.createBitmap(source.getWidth(),source.getHeight(),Bitmap.Config.ARGB_8888);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setShader(new BitmapShader(source,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP));float r=source.getWidth()/2f;new Canvas(out).drawCircle(r,r,r,p);return out;
  }
}
