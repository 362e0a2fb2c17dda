/*
 * Shows the share panel for a link and adds two custom buttons to it. showShare first registers
 * the settings for each platform, then fills the panel with the title, link, text and image.
 * WeChat entries are enabled only when IcString.APP_ID is non-empty. The copy button puts the link
 * on the clipboard. The QR button draws a QR code of the link and shows it in a bottom popup; a
 * long press on the image saves a picture of the popup. While the popup is open the activity
 * window is dimmed to 0.6 alpha, and it is restored on dismiss.
 */
package com.alletix.icouse.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alletix.icouse.IcString;
import com.alletix.icouse.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ShareUtil {
	/**
	 * context must be an Activity, because the QR popup casts it to one to dim its window.
	 */
	public static void showShare(final Context context,final String shareUrl,final String title,String imageUrl,String introduce) {
		// Runs on every call, so the platform settings follow the current IcString.APP_ID before
		// the panel is shown.
		initShareConfig(context);
		LogUtils.e("share","shareUrl="+shareUrl+"   title="+title+"  imageUrl="+imageUrl+" introduce="+introduce);
		 OnekeyShare oks = new OnekeyShare();
		 addMySelfView(context, oks, shareUrl,title);
		 oks.disableSSOWhenAuthorize();
		 
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(title);
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(shareUrl);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(introduce);
		oks.setImageUrl(imageUrl);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareUrl);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(IcString.LOGSEVER);

		// 启动分享GUI
		 oks.show(context);
	}
	
	/**添加复制链接和保存二维码功能*/
	private static void addMySelfView(final Context context,OnekeyShare oks,final String shareUrl,final String title){
		Bitmap copyLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.copy_url_normal);
		String label="复制链接";
		 // The listener captures shareUrl, so each panel copies the link it was built for.
		 OnClickListener listener=new OnClickListener() {
			@Override
			public void onClick(View v) {
				 ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				 cm.setText(shareUrl);
				 Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
			}
		};
		oks.setCustomerLogo(copyLogo, label, listener);
		
		Bitmap qrCodeLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.or_code_share);
		String label2="保存二维码";
		  OnClickListener listener2=new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file name gets a millisecond suffix taken at click time, so repeated saves
				// write separate files in the image directory.
				final String filePath=IcString.getImagePath()+"/shareImage"+System.currentTimeMillis()+".png";
				// The QR code is 376 by 376 pixels with the launcher icon as its centre logo. A
				// null result shows a failure toast and no popup.
				Bitmap bitmap = QRCodeUtil.createQRImage(shareUrl, 376, 376, 
				         BitmapFactory.decodeResource(context.getResources(), 
				        		 R.drawable.ic_launcher));
				if (bitmap!=null) {
					showShareImagePopup(context,title, bitmap,filePath);
				}else{
					Toast.makeText(context, "生成二维码失败！", Toast.LENGTH_SHORT).show();
				}
				LogUtils.e("print","生成图片了么？"+bitmap);
			}
		};
		oks.setCustomerLogo(qrCodeLogo, label2, listener2);
	}
	/**显示popup*/
	private static void showShareImagePopup(final Context context,String title, Bitmap bitmap, final String filePath) {
		final View contentView=LayoutInflater.from(context).inflate(R.layout.share_image_popup_layout, null);
		float density = context.getResources().getDisplayMetrics().density;
		// A height of 314 dp is converted to pixels; at density 2.0 this gives 628. The cast drops
		// any fraction.
		final int popupHeight=(int) (314*density);
		// The popup spans the full width, and the final true makes it focusable.
		final PopupWindow window=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, popupHeight, true);
		TextView share_titleTv=(TextView) contentView.findViewById(R.id.share_title);
		ImageView share_Iv=(ImageView) contentView.findViewById(R.id.share_image);
		final TextView msg_tv=(TextView) contentView.findViewById(R.id.msg_tv);
		 share_titleTv.setText(title);
		 share_Iv.setImageBitmap(bitmap);
		final Activity activity=(Activity) context;
		LayoutParams lp = activity.getWindow().getAttributes();
		// The window is dimmed to 60 percent here, and the dismiss listener below sets it back to
		// 1.
		lp.alpha=0.6f;
		activity.getWindow().setAttributes(lp);
		window.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				LayoutParams lp = activity.getWindow().getAttributes();
				lp.alpha=1f;
				activity.getWindow().setAttributes(lp);
			}
		});
		share_Iv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				 
				boolean result=true;
				
				try {
					// msg_tv is set to GONE just for the capture and made visible again straight
					// after it.
					msg_tv.setVisibility(View.GONE);
					contentView.setDrawingCacheEnabled(true);
					Bitmap bitmap2 = contentView.getDrawingCache();
					msg_tv.setVisibility(View.VISIBLE);
					FileOutputStream out = new FileOutputStream(filePath);
					// A null capture or a failed compress marks the save as failed. The picture is
					// written as JPEG at quality 100.
					if (bitmap2==null||!bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
						result=false;
					}
					out.close();
					if (result) {
						Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
				}
				// Returning false reports the long click as not consumed.
				return false;
			}
		});
	    window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.share_bg));
		// Shown at the bottom of the window that holds contentView, with no offset.
		window.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		window.setTouchable(true);
	}
	
	/**初始化平台配置信息*/
	private static void initShareConfig(Context context) {
		ShareSDK.initSDK(context,"YOUR_SHARESDK_APP_KEY");
		/**微信*/
		if (!TextUtils.isEmpty(IcString.APP_ID)) {
			LogUtils.e("share","展示微信好友分享");
			initWechat(true);
			initWechatMoments(true);
			initWechatFavorite(true);
		}else{
			initWechat(false);
			initWechatMoments(false);
			initWechatFavorite(false);
		}
		/**QQ*/
		initQQ();
		/**QQ空间*/
		initQZone();
	}
	
	/** 微信好友*/
	private static void initWechat(boolean isShow){
		// Id and SortId run 1 to 5 across the platforms: WeChat friends 1, moments 2, favorites 3,
		// QQ 4 and QZone 5.
		HashMap<String, Object> wechat=new HashMap<String, Object>();
		wechat.put("Id", "1");
		wechat.put("SortId", "1");
		wechat.put("AppId", IcString.APP_ID);
		wechat.put("BypassApproval", "false");
		// isShow switches only the Enable entry. The app ID is set from IcString.APP_ID either
		// way.
		if (isShow) {
			wechat.put("Enable", "true");
		}else{
			wechat.put("Enable", false);
		}
		ShareSDK.setPlatformDevInfo(Wechat.NAME,wechat);
	}
	/**微信朋友圈*/
	private static void initWechatMoments(boolean isShow){
		HashMap<String, Object> wechatMoments=new HashMap<String, Object>();
		wechatMoments.put("Id", "2");
		wechatMoments.put("SortId", "2");
		wechatMoments.put("AppId", IcString.APP_ID);
		wechatMoments.put("BypassApproval", "fasle");
		if (isShow) {
			wechatMoments.put("Enable", "true");
		}else{
			wechatMoments.put("Enable", false);
		}
		ShareSDK.setPlatformDevInfo(WechatMoments.NAME,wechatMoments);
	}
	
	/**微信收藏*/
	private static void initWechatFavorite(boolean isShow){
		HashMap<String, Object>wechat=new HashMap<String, Object>();
		wechat.put("Id", "3");
		wechat.put("SortId", "3");
		wechat.put("AppId", IcString.APP_ID);
		if (isShow) {
			wechat.put("Enable", true);
		}else{
			wechat.put("Enable", false);
		}
		ShareSDK.setPlatformDevInfo(WechatFavorite.NAME, wechat);
	}
	/**QQ空间*/
	private static void initQZone(){
		// Unlike the WeChat entries, QZone is always enabled, and ShareByAppClient asks for
		// sharing through the client app.
		HashMap<String, Object> qZone=new HashMap<String, Object>();
		qZone.put("Id", "5");
		qZone.put("SortId", "5");
		qZone.put("AppId", "YOUR_QQ_APP_ID");
		qZone.put("AppKey", "YOUR_QQ_APP_KEY");
		qZone.put("ShareByAppClient", "true");
		qZone.put("Enable", "true");
		ShareSDK.setPlatformDevInfo(QZone.NAME, qZone);
	}
	/**QQ好友*/
	private static void initQQ(){
		// QQ friends is always enabled, with the same app ID and key as QZone.
		HashMap<String, Object> qq=new HashMap<String, Object>();
		qq.put("Id", "4");
		qq.put("SortId", "4");
		qq.put("AppId", "YOUR_QQ_APP_ID");
		qq.put("AppKey", "YOUR_QQ_APP_KEY");
		qq.put("ShareByAppClient", "true");
		qq.put("Enable", "true");
		ShareSDK.setPlatformDevInfo(QQ.NAME, qq);

	}

	

}
