/*
 * Classifies the text of one scanned code and acts on it. The two-argument constructor stores the
 * content and format, then calls detectType, which tests anchored patterns in a fixed order and
 * keeps the first match as the type. getTypeLabelRes maps that type to a string resource. open
 * branches on the type to launch a view, dial, SMS or mail screen, share a generated vcard or
 * calendar file, copy text to the clipboard, or add a wifi network. Results travel between
 * components as Parcelables, writing and reading content, type and format in that order.
 */
package com.ralrotro.qrcode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvivel.umlibrary.EventReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Returned as the result for each successful scan.
 */
public class Result implements Parcelable {

	/**
	 * Raw decoded text; detectType and open read it and never change it.
	 */
	private String content;
	/**
	 * One of the Constants.TYPE_ values, set by detectType in the constructor or restored from a
	 * parcel; open and getTypeLabelRes both branch on it.
	 */
	private int type;
	/**
	 * Barcode format number from the caller; only 13 and 8 get special handling here.
	 */
	private int format;
	
	/**
	 * Used only by CREATOR, which overwrites all three fields right after; type stays 0 until
	 * then.
	 */
	Result() {
        content = "";
        format = 0;
    }
	
	/**
	 * The context argument is not used. content and format must be assigned before detectType
	 * runs, because the type is derived from them.
	 */
	Result(Context context, String content, int format) {
		this.content = content;
		this.format = format;
		this.type = detectType();
	}
	
	/**
	 * Returns 0 for any type not listed, so callers must treat 0 as having no label. EAN results
	 * get the unsupported-type label rather than a type name.
	 */
	public int getTypeLabelRes() {
		if (type == Constants.TYPE_URL) {
			return R.string.qrcode_type_website;
		} else if (type == Constants.TYPE_SMS) {
			return R.string.qrcode_type_sms;
		} else if (type == Constants.TYPE_VCARD) {
			return R.string.qrcode_type_contact;
		} else if (type == Constants.TYPE_PHONE) {
			return R.string.qrcode_type_phone;
		} else if (type == Constants.TYPE_TEXT) {
			return R.string.qrcode_type_text;
		} else if (type == Constants.TYPE_EMAIL) {
			return R.string.qrcode_type_email;
		} else if (type == Constants.TYPE_MATMSG) {
			return R.string.qrcode_type_matmsg;
		} else if (type == Constants.TYPE_LOCATION) {
			return R.string.qrcode_type_geo;
		} else if (type == Constants.TYPE_WEIXIN_URL) {
			return R.string.qrcode_type_weixin;
		} else if (type == Constants.TYPE_VEVENT) {
			return R.string.qrcode_type_event;
		} else if (type == Constants.TYPE_WIFI) {
			return R.string.qrcode_type_wlan;
		} else if (type == Constants.TYPE_EAN) {
			return R.string.qrcode_type_no_support;
		} else {
			return 0;
		}
	}
	
	/**
	 * Order matters because the tests stop at the first match: vcard is checked before the URL
	 * test, and the weixin test runs only inside the URL branch, so it only refines a URL. Content
	 * that matches nothing becomes TYPE_TEXT. The patterns are compiled again on each call.
	 */
	public int detectType() {
		// Formats 13 and 8 are not parsed for content
		if (this.format == 13 || this.format == 8) {
			return Constants.TYPE_EAN;
		}
		// Like every other type, a URL counts only at the start of the content, so an SMS, event,
		// mail message or text that holds a link keeps its own type.
		Pattern vcard = Pattern.compile("^BEGIN:VCARD");
		Matcher m4 = vcard.matcher(this.content);
		if (m4.find()) {
			return Constants.TYPE_VCARD;
		}
		// Any run of letters followed by :// counts, so custom schemes are typed as URL too.
		// Nothing is needed after the slashes, so a bare scheme with :// qualifies.
		Pattern pattern = Pattern.compile("^[a-zA-z]+://[^\\s]*");
		Matcher m = pattern.matcher(this.content);
		if(m.find()) {
			Pattern weixin = Pattern.compile("^http://weixin.qq.com");
			Matcher m2 = weixin.matcher(this.content);
			if(m2.find()) {
				return Constants.TYPE_WEIXIN_URL;
			}
			return Constants.TYPE_URL;
		}
		Pattern tel = Pattern.compile("^tel:");
		Matcher m3 = tel.matcher(this.content);
		if(m3.find()) {
			return Constants.TYPE_PHONE;
		}
		
		Pattern sms = Pattern.compile("^SMSTO:");
		Matcher m5 = sms.matcher(this.content);
		if(m5.find()) {
			return Constants.TYPE_SMS;
		}
		// Requires a full address after mailto:, with an @ and at least one dot in the domain. A
		// bare mailto: fails here and, if no later test matches, ends as text.
		Pattern mail = Pattern.compile("^mailto:[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");
		Matcher m6 = mail.matcher(this.content);
		if (m6.find()) {
			return Constants.TYPE_EMAIL;
		}
		Pattern matmsg = Pattern.compile("^MATMSG:");
		Matcher m7 = matmsg.matcher(this.content);
		if (m7.find()) {
			return Constants.TYPE_MATMSG;
		}
		
		Pattern geo = Pattern.compile("^geo:");
		Matcher m8 = geo.matcher(this.content);
		if (m8.find()) {
			return Constants.TYPE_LOCATION;
		}
		Pattern event = Pattern.compile("^BEGIN:VEVENT");
		Matcher m9 = event.matcher(this.content);
		if (m9.find()) {
			return Constants.TYPE_VEVENT;
		}
		Pattern wlan = Pattern.compile("^WIFI:S:");
		Matcher m10 = wlan.matcher(this.content);
		if (m10.find()) {
			return Constants.TYPE_WIFI;
		}
		return Constants.TYPE_TEXT;
	}

	/**
	 * The field order here must match createFromParcel: string, then type, then format.
	 */
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(content);
        out.writeInt(type);
        out.writeInt(format);
    }

	/**
	 * Restores type from the parcel instead of calling detectType, so a received Result keeps the
	 * sender's type.
	 */
	public static final Parcelable.Creator<Result> CREATOR =
		new Parcelable.Creator<Result>() {
	        public Result createFromParcel(Parcel in) {
	            Result d = new Result();
	            d.content = in.readString();
	        	d.type = in.readInt();
	        	d.format = in.readInt();
	        	return d;
	        }

	        public Result[] newArray(int size) {
	    		return new Result[size];
	    	}
	    };
	    
    public int describeContents() {
        return 0;
    }
	    

	public String getContent() {
		return content;
	}

	public int getFormat() {
		return format;
	}
	
	/**
	 * Branches test type one after another, and EAN or any type without a branch does nothing.
	 * Each launch adds FLAG_ACTIVITY_NEW_TASK because ctx need not be an activity, and a launch
	 * that throws shows a short toast.
	 */
	public void open(Context ctx) {
		if (this.type == Constants.TYPE_URL) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.content));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_VCARD) {
			try {
				// Overwrites the file on each call. A write failure is only logged, and the view
				// intent is still sent for whatever file exists.
				FileOutputStream fOut = ctx.openFileOutput("vcard.vcf", Context.MODE_PRIVATE);
				fOut.write(this.content.getBytes());
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent vcard = new Intent(Intent.ACTION_VIEW);
			String filepath = ctx.getFilesDir().getPath() + "/vcard.vcf";
			File file = new File(filepath);
			// The authority is the package name plus .fileprovider and must match a FileProvider
			// declared for the app, or getUriForFile throws. The read grant lets the receiving app
			// open this private file.
			vcard.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file), "text/x-vcard");
			vcard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				ctx.startActivity(vcard);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_SMS) {
			// SMSTO:number:body splits into three parts, and index 1 is the number. A body that
			// itself contains a colon gives more than three parts, so no body is attached.
			String array[] = this.content.split(":");
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+array[1]));
			if (array.length == 3) {
				sms.putExtra("sms_body", array[2]);
			}
			sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(sms);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_LOCATION) {
			Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse(this.content));
			geo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(geo);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_EMAIL) {
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(this.content));
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(email);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_MATMSG) {
			// Splits on both ; and :, so MATMSG:TO:addr;SUB:subj;BODY:text; gives addr at index 2,
			// subj at 4 and text at 6. The trailing empty string is dropped by split.
			String array[] = this.content.split("[;:]");
			Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+array[2]));
			if (array.length  > 4) {
				mailto.putExtra(Intent.EXTRA_SUBJECT, array[4]);
			}
			if (array.length > 6) {
				mailto.putExtra(Intent.EXTRA_TEXT, array[6]);
			}
			mailto.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(mailto);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_PHONE) {
			// ACTION_DIAL only fills in the dialer, so the call is left for the user to place.
			Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(this.content));
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(call);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_TEXT) {
			// Plain text is copied rather than opened, and the event is reported before the copy.
			EventReporter.INSTANCE.trackEvent(ctx, "copy_click");
			ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(this.content);
			Toast.makeText(ctx, ctx.getString(R.string.editor_copy_clicked), Toast.LENGTH_SHORT).show();
		}
		
		if (this.type == Constants.TYPE_WEIXIN_URL) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.content));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}

		if (this.type == Constants.TYPE_VEVENT) {
			Random ran = new Random();
			// Wraps the scanned event in a calendar whose UID is built from a random number from 0
			// to 9999.
			String ical = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//ralrotro//iDO QRcode//EN\nBEGIN:VEVENT\nUID:" + ran.nextInt(10000) + "@ralrotro.com\n";
			try {
				String icsContent = ical;
				// Index 0, the BEGIN:VEVENT line, is skipped because the header already adds it.
				// The remaining lines, including any END:VEVENT, are copied with newline endings
				// before END:VCALENDAR closes the file.
				String array[] = this.content.split("\n");
				for (int i = 1; i < array.length; i++){
					icsContent = icsContent + array[i] + "\n";
				}
				icsContent = icsContent + "END:VCALENDAR";
				FileOutputStream fOut = ctx.openFileOutput("event.ics", Context.MODE_PRIVATE);
				Log.d("TEST", icsContent);
				fOut.write(icsContent.getBytes());
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent vcard = new Intent(Intent.ACTION_VIEW);
			String filepath = ctx.getFilesDir().getPath() + "/event.ics";
			File file = new File(filepath);
			vcard.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file), "text/calendar");
			vcard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				ctx.startActivity(vcard);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "open error", Toast.LENGTH_SHORT).show();
			}
		}
		
		if (this.type == Constants.TYPE_WIFI) {
			// WIFI:S:<ssid>;T:<auth>;P:<key>;H:<hidden>;; (empty fields are kept, as an open network's key)
			String array[] = this.content.split("[;:]", -1);
			// WIFI:S:home;T:WPA;P:secret;; splits into WIFI, S, home, T, WPA, P, secret and two
			// empty strings. That puts the ssid at index 2, the auth at 4 and the key at 6. The
			// SSID and key are wrapped in quotes, as WifiConfiguration expects for ASCII values.
			String ssid = "\"" + array[2] + "\"";
			String capabilities = array[4];
			String key = "\"" + array[6] + "\"";
			String hidden = "false";
			// With H:true present, index 7 is H and index 8 is true. Without H, index 8 is an
			// empty string, which leaves hidden false.
			if(array.length > 8) {
				hidden = array[8];
			}
			
			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = ssid;
			if(hidden.equals("true")) {
				wifiConfig.hiddenSSID = true;
			} else {
				wifiConfig.hiddenSSID = false;
			}
			
	        // Only the exact strings WEP and WPA choose a secured setup. Any other auth value,
	        // such as nopass or an empty field, is configured as an open network and its key is
	        // not used.
	        if(capabilities.equals("WEP")) {
				wifiConfig.priority = 40;
		        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

		        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

		        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	    		// Slot 0 holds the quoted key and is made the transmit key.
	    		wifiConfig.wepKeys[0] = key;
	        	wifiConfig.wepTxKeyIndex = 0;
	        } else if (capabilities.equals("WPA")) {
		        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		        
		        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

		        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		        wifiConfig.preSharedKey= key;
	        } else {
	        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	        }

			WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			
			// The id returned for the new network is not kept. The configured list is searched by
			// quoted SSID, and the first match is enabled, which may be an earlier entry with the
			// same name. Disconnecting first makes reconnect switch to it.
			wifiManager.addNetwork(wifiConfig);
	        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	        // The list is null while wifi is switched off.
	        for( WifiConfiguration network : list != null ? list : new ArrayList<WifiConfiguration>() ) {
	        	if(network.SSID != null && network.SSID.equals(ssid)) {
	                wifiManager.disconnect();
	                wifiManager.enableNetwork(network.networkId, true);
	                wifiManager.reconnect();
	                break;
	        	}           
	        }  
	        // The toast shows the SSID with its quotes, whether or not a matching network was
	        // found.
	        Toast.makeText(ctx, ssid + " Added", Toast.LENGTH_SHORT).show();
		}
	}
}
