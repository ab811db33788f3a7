/*
 * Turns a JSON payload passed in as work input into one promotional notification and, when that
 * campaign had no notification showing yet, signals the overlay service. doWork converts the JSON
 * into a string map for GhostPushPayload.parse and checks GhostPushState.canShow against the input
 * epoch. It then downloads the optional image outside any lock, and repeats the state and channel
 * checks inside GhostPushState.LOCK just before notify. cancel takes the same lock, so it cannot
 * run between those final checks and the post. Each return in doWork yields Result.success, so a
 * rejected or failed payload is never retried.
 */
package com.milarel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class GhostPublicPushWorker extends Worker {
    public GhostPublicPushWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    // The overlay is signalled only when no notification for this campaign was showing yet.
    @Override public Result doWork() { Context context=getApplicationContext(); long epoch=getInputData().getLong("epoch",-1L); GhostPushPayload payload; try { JSONObject json=new JSONObject(getInputData().getString("payload")); Map<String,String> fields=new HashMap<>(); Iterator<String> keys=json.keys(); while(keys.hasNext()){ String key=keys.next(); Object value=json.get(key); if(!(value instanceof String)) return Result.success(); fields.put(key,(String)value); } payload=GhostPushPayload.parse(fields,System.currentTimeMillis()); } catch(Exception ignored){ return Result.success(); } GhostPushState state=new GhostPushState(context); if(isStopped()||!state.canShow(payload,epoch)) return Result.success(); Bitmap image=payload.imageUrl!=null?download(payload):null; boolean posted=false; try { synchronized(GhostPushState.LOCK){ if(isStopped()||!state.canShow(payload,epoch)) return Result.success(); NotificationChannel channel=GhostPublicPushChannels.resolve(context); if(channel==null) return Result.success(); Notification.Builder builder=new Notification.Builder(context,channel.getId()).setSmallIcon(R.drawable.ghost_monochrome).setContentTitle(payload.title).setContentText(payload.body).setStyle(new Notification.BigTextStyle().bigText(payload.body)).setCategory(Notification.CATEGORY_PROMO).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(Math.max(1,payload.expiresAt-System.currentTimeMillis())).setContentIntent(GhostPublicPushRoute.pending(context,payload,epoch)); if(image!=null) builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).bigLargeIcon((Bitmap)null).setSummaryText(payload.body).showBigPictureWhenCollapsed(true)); NotificationManager manager=context.getSystemService(NotificationManager.class); if(manager==null) return Result.success(); boolean fresh=false; try { boolean found=false; for(StatusBarNotification shown:manager.getActiveNotifications()) if(shown.getId()==1&&("ghost-public:"+payload.campaignId).equals(shown.getTag())){ found=true; break; } fresh=!found; } catch(RuntimeException ignored){} if(isStopped()||!state.canShow(payload,epoch)) return Result.success(); NotificationChannel current=GhostPublicPushChannels.resolve(context); if(current==null||current.getImportance()==NotificationManager.IMPORTANCE_NONE||!current.getId().equals(channel.getId())) return Result.success(); manager.notify("ghost-public:"+payload.campaignId,1,builder.build()); posted=true; if(fresh) GhostOverlayService.signal(); } } catch(RuntimeException ignored){} finally{ if(image!=null&&!posted) image.recycle(); } return Result.success(); }
    /**
     * Only URLs accepted by GhostPushPayload.image are fetched, and redirects are refused so the
     * request cannot leave that URL. The timeout is min(5000, ms left), so 3000 ms left gives
     * 3000. The response must be 200 with a JPEG, PNG or WebP type, and both the declared and the
     * streamed size must stay within MAX_IMAGE_BYTES. The bounds-only decode rejects any side over
     * 4096 or more than 8,000,000 pixels. inSampleSize then doubles until both sides are at most
     * 1600: 4000x3000 needs 4, giving 1000x750. Any exception or OutOfMemoryError returns null,
     * and a null image yields a text-only notification.
     */
    private Bitmap download(GhostPushPayload payload) { if(!GhostPushPayload.image(payload.imageUrl)||isStopped()) return null; HttpsURLConnection connection=null; try { long remaining=payload.expiresAt-System.currentTimeMillis(); if(remaining<=0) return null; int timeout=(int)Math.min(5000L,remaining); connection=(HttpsURLConnection)new URL(payload.imageUrl).openConnection(); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout); connection.setRequestProperty("Accept","image/jpeg,image/png,image/webp"); connection.setRequestProperty("Cache-Control","no-store"); if(connection.getResponseCode()!=HttpsURLConnection.HTTP_OK) return null; String type=connection.getContentType(); if(type==null) return null; String mime=type.split(";",2)[0].trim().toLowerCase(Locale.ROOT); if(!mime.equals("image/jpeg")&&!mime.equals("image/png")&&!mime.equals("image/webp")) return null; if(connection.getContentLengthLong()>GhostPushPayload.MAX_IMAGE_BYTES) return null; byte[] data; try(InputStream in=connection.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] buf=new byte[8192]; for(int read;(read=in.read(buf))!=-1;){ if(isStopped()||System.currentTimeMillis()>=payload.expiresAt||out.size()+read>GhostPushPayload.MAX_IMAGE_BYTES) return null; out.write(buf,0,read);} data=out.toByteArray(); } BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,bounds); if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>4096||bounds.outHeight>4096||(long)bounds.outWidth*bounds.outHeight>8_000_000L) return null; BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=1; while(bounds.outWidth/options.inSampleSize>1600||bounds.outHeight/options.inSampleSize>1600) options.inSampleSize*=2; options.inPreferredConfig=Bitmap.Config.ARGB_8888; return BitmapFactory.decodeByteArray(data,0,data.length,options); } catch(Exception|OutOfMemoryError ignored){ return null; } finally { if(connection!=null) connection.disconnect(); } }
    /**
     * Removes both pending work with WORK_TAG and posted notifications whose channel counts as
     * public and whose tag has the "ghost-public:" prefix; other notifications are left alone.
     */
    public static void cancel(Context context) { synchronized(GhostPushState.LOCK){ WorkManager.getInstance(context).cancelAllWorkByTag(GhostPushPayload.WORK_TAG); NotificationManager manager=context.getSystemService(NotificationManager.class); if(manager==null) return; for(StatusBarNotification shown:manager.getActiveNotifications()) if(GhostPublicPushChannels.publicChannel(shown.getNotification().getChannelId())&&shown.getTag()!=null&&shown.getTag().startsWith("ghost-public:")) manager.cancel(shown.getTag(),shown.getId()); } }
}
