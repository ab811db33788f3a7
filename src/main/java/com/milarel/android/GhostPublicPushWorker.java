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

/**
 * Builds and posts one promotional notification from a validated payload; every exit returns
 * success, so rejected or failed work is never retried.
 */
public final class GhostPublicPushWorker extends Worker {
    public GhostPublicPushWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
    // The overlay is signalled only when no notification for this campaign was showing yet.
    @Override public Result doWork() { Context x=getApplicationContext(); long epoch=getInputData().getLong("epoch",-1L); GhostPushPayload p; try { JSONObject j=new JSONObject(getInputData().getString("payload")); Map<String,String> m=new HashMap<>(); Iterator<String> i=j.keys(); while(i.hasNext()){ String k=i.next(); Object v=j.get(k); if(!(v instanceof String)) return Result.success(); m.put(k,(String)v); } p=GhostPushPayload.parse(m,System.currentTimeMillis()); } catch(Exception ignored){ return Result.success(); } GhostPushState state=new GhostPushState(x); if(isStopped()||!state.canShow(p,epoch)) return Result.success(); Bitmap b=p.imageUrl!=null?download(p):null; boolean ok=false; try { synchronized(GhostPushState.LOCK){ if(isStopped()||!state.canShow(p,epoch)) return Result.success(); NotificationChannel c=GhostPublicPushChannels.resolve(x); if(c==null) return Result.success(); Notification.Builder n=new Notification.Builder(x,c.getId()).setSmallIcon(R.drawable.ghost_monochrome).setContentTitle(p.title).setContentText(p.body).setStyle(new Notification.BigTextStyle().bigText(p.body)).setCategory(Notification.CATEGORY_PROMO).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setOnlyAlertOnce(true).setTimeoutAfter(Math.max(1,p.expiresAt-System.currentTimeMillis())).setContentIntent(GhostPublicPushRoute.pending(x,p,epoch)); if(b!=null) n.setStyle(new Notification.BigPictureStyle().bigPicture(b).bigLargeIcon((Bitmap)null).setSummaryText(p.body).showBigPictureWhenCollapsed(true)); NotificationManager m=x.getSystemService(NotificationManager.class); if(m==null) return Result.success(); boolean fresh=false; try { boolean found=false; for(StatusBarNotification s:m.getActiveNotifications()) if(s.getId()==1&&("ghost-public:"+p.campaignId).equals(s.getTag())){ found=true; break; } fresh=!found; } catch(RuntimeException ignored){} if(isStopped()||!state.canShow(p,epoch)) return Result.success(); NotificationChannel now=GhostPublicPushChannels.resolve(x); if(now==null||now.getImportance()==NotificationManager.IMPORTANCE_NONE||!now.getId().equals(c.getId())) return Result.success(); m.notify("ghost-public:"+p.campaignId,1,n.build()); ok=true; if(fresh) GhostOverlayService.signal(); } } catch(RuntimeException ignored){} finally{ if(b!=null&&!ok) b.recycle(); } return Result.success(); }
    /**
     * Fetches the image only for URLs passing GhostPushPayload.image; redirects are off so the
     * host check still holds. The timeout is the smaller of 5000 ms and the time left before
     * expiry, e.g. 3000 ms left gives 3000. Bodies over MAX_IMAGE_BYTES, non-jpeg/png/webp types
     * and images over 4096 px per side or 8,000,000 pixels are refused. Sampling halves until both
     * sides are at most 1600, e.g. 4000 wide takes 4 (1000 px).
     */
    private Bitmap download(GhostPushPayload p) { if(!GhostPushPayload.image(p.imageUrl)||isStopped()) return null; HttpsURLConnection c=null; try { long remaining=p.expiresAt-System.currentTimeMillis(); if(remaining<=0) return null; int timeout=(int)Math.min(5000L,remaining); c=(HttpsURLConnection)new URL(p.imageUrl).openConnection(); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(timeout); c.setReadTimeout(timeout); c.setRequestProperty("Accept","image/jpeg,image/png,image/webp"); c.setRequestProperty("Cache-Control","no-store"); if(c.getResponseCode()!=200) return null; String type=c.getContentType(); if(type==null) return null; String mime=type.split(";",2)[0].trim().toLowerCase(Locale.ROOT); if(!mime.equals("image/jpeg")&&!mime.equals("image/png")&&!mime.equals("image/webp")) return null; if(c.getContentLengthLong()>GhostPushPayload.MAX_IMAGE_BYTES) return null; byte[] data; try(InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] buf=new byte[8192]; for(int read;(read=in.read(buf))!=-1;){ if(isStopped()||System.currentTimeMillis()>=p.expiresAt||out.size()+read>GhostPushPayload.MAX_IMAGE_BYTES) return null; out.write(buf,0,read);} data=out.toByteArray(); } BitmapFactory.Options b=new BitmapFactory.Options(); b.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(data,0,data.length,b); if(b.outWidth<=0||b.outHeight<=0||b.outWidth>4096||b.outHeight>4096||(long)b.outWidth*b.outHeight>8_000_000L) return null; BitmapFactory.Options o=new BitmapFactory.Options(); o.inSampleSize=1; while(b.outWidth/o.inSampleSize>1600||b.outHeight/o.inSampleSize>1600) o.inSampleSize*=2; o.inPreferredConfig=Bitmap.Config.ARGB_8888; return BitmapFactory.decodeByteArray(data,0,data.length,o); } catch(Exception|OutOfMemoryError ignored){ return null; } finally { if(c!=null) c.disconnect(); } }
    /**
     * Cancels queued work and removes only notifications on a public channel whose tag starts with
     * "ghost-public:", under the same LOCK that doWork holds while posting, so nothing new can be
     * posted partway through.
     */
    public static void cancel(Context context) { synchronized(GhostPushState.LOCK){ WorkManager.getInstance(context).cancelAllWorkByTag(GhostPushPayload.WORK_TAG); NotificationManager m=context.getSystemService(NotificationManager.class); if(m==null) return; for(StatusBarNotification s:m.getActiveNotifications()) if(GhostPublicPushChannels.publicChannel(s.getNotification().getChannelId())&&s.getTag()!=null&&s.getTag().startsWith("ghost-public:")) m.cancel(s.getTag(),s.getId()); } }
}
