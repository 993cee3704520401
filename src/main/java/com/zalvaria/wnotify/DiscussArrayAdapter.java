/*
 * Backs a chat list view by keeping its own message list beside ArrayAdapter's and building each
 * row from a ChatMessage according to msgtype. Type "5" text is hex-decoded and then shown as
 * HTML, "11" is a JSON description of a table, "12" is a media attachment looked up in
 * DatabaseHandler by reference number, and anything else is HTML text. An attachment with no local
 * path shows a blurred thumbnail and a download button. toggleDownload starts or cancels a
 * DownloadFileTask, which records itself in Props.mDownloading and its ProgressWheel in
 * Props.progressQuants, both keyed by reference number, so getView can restore progress on
 * recycled rows. On success the task stores the local path and calls notifyDataSetChanged, so the
 * row is redrawn as a picture, video or file. Layout and view ids are resolved by name through
 * reflection, and images are loaded as class-path resources.
 */
package com.zalvaria.wnotify;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.zalvaria.wnotify.log.LogConfig;
import com.zalvaria.wnotify.util.Blur;
import com.zalvaria.wnotify.util.Config;
import com.zalvaria.wnotify.util.DatabaseHandler;
import com.zalvaria.wnotify.util.Props;
import com.zalvaria.wnotify.util.materialishprogress.ProgressWheel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussArrayAdapter extends ArrayAdapter<ChatMessage> {

    private static final Logger log = LogConfig.getLogger(DiscussArrayAdapter.class);
    private static String propProxy = Config.instance().getProperty("androidapp.local");
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Scratch values that only getView reads and writes; because they are fields, each getView
	 * call overwrites what the previous row left in them.
	 */
	String decryptedMsg;
	byte[] bytes = null;
    Uri uri = null;
    String refrno = "", ftype = "", path = "", previous_group = "";
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * adapter's context here; this handler serves the media lookups in getView.
	 */
	DatabaseHandler db = new DatabaseHandler(getContext());
    /**
     * Picasso transformation that blurs a loaded thumbnail with radius 10; getView uses it for
     * attachments that are not yet downloaded and as a last fallback image.
     */
    Transformation blurTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap blurred = Blur.fastblur(getContext(),source,10);
            // Picasso requires a transformation that returns a new bitmap to recycle its input,
            // otherwise the source bitmap would leak; the source must not be used after this line.
            source.recycle();
            return blurred;
        }

        @Override
        public String key() {
            // Picasso uses this key in its memory cache, so a blurred load of a file is cached
            // apart from a plain load of the same file.
            return "blur()";
        }
    };
    /**
     * getView picks one of these per type-12 row: THUMBNAIL whenever the local path is empty,
     * otherwise PICTURE, VIDEO or FILE from the message's FileType.
     */
    public enum FileEnums {
        THUMBNAIL, PICTURE, VIDEO, FILE;
    }

    /**
     * Maps list position to true for each selected row; selectView deletes entries instead of
     * storing false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
	LayoutInflater inflater;

	public DiscussArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
        // Inflater cached once for the rows that getView creates when there is no recycled view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends to both this adapter's list and ArrayAdapter's own list, so the two stay in step;
	 * getCount and getItem read only the local list.
	 */
	@Override
	public void add(ChatMessage object) {
		messages.add(object);
		super.add(object);
	}
    /**
     * Appends to the local list only and does not notify, so the new rows appear after the next
     * notifyDataSetChanged call.
     */
    public void addAll(List<ChatMessage> list) {
        messages.addAll(list);
    }
	/**
	 * Removes the first equal message from both lists, keeping them in step as add does.
	 */
	@Override
	public void remove(ChatMessage object) {
		messages.remove(object);
		super.remove(object);
	}
	@Override
	public int getCount() {
		// Row count comes from the local list, so messages added through addAll are counted even
		// though ArrayAdapter's list lacks them.
		return this.messages.size();
	}
	@Override
	public ChatMessage getItem(int index) {
		// An index outside 0 to size minus one throws IndexOutOfBoundsException from the list.
		return this.messages.get(index);
	}
    public String getRefNo(int index){
        // Reference number that keys the media record in DatabaseHandler and the entries in
        // Props.mDownloading and Props.progressQuants.
        ChatMessage cmsg = getItem(index);
        String refno = cmsg.refno;
        return refno;
    }

    /* Primary holder of each and every view. */
    private static class ViewHolder {
        /**
         * Holds the child views of one row, found once when the row is inflated and reused each
         * time the row is recycled.
         */
        TextView msg, sid, time, file_ext, file_name, captiontext;
        LinearLayout wrapper;
        RelativeLayout title, inner, layout_file, layout_type, prog_circle, caption;
        TableLayout tmsg;
        ImageView mThumbnail, mPicture, mVideoView, filmstrip;
        Button cancel, download;
    }

    /* Starts the download for the given message, or cancels it if already running. */
    public void toggleDownload(String refno, View view){
        ViewHolder holder1;
        // The view must be a row built by getView, since its tag is cast to ViewHolder; the cancel
        // and download buttons are swapped on it directly.
        holder1 = (ViewHolder) view.getTag();
        ProgressWheel progressBar = null;
        Button cbutton = holder1.cancel;
        Button dbutton = holder1.download;

        // A wheel may already exist for this reference number, left by a task that is still
        // running.
        if (Props.progressQuants.containsKey(refno)) {
            progressBar = (ProgressWheel) Props.progressQuants.get(refno);
        }
        // A registered task means the user pressed cancel: cancel(true) interrupts the task, and
        // its onCancelled then clears both Props maps through doCancel.
        if (Props.mDownloading.containsKey(refno)) {
            if(progressBar!=null) { progressBar.setVisibility(View.GONE); }
            ((DownloadFileTask) Props.mDownloading.get(refno)).cancel(true);
            // callCancelled hides the first button and shows the second, so this hides cancel and
            // shows download again.
            callCancelled(cbutton,dbutton);
        }else {
            // With no connected network the task is never started and the download button stays
            // visible.
            if(!isOnline(getContext())){
                Toast.makeText(getContext(),"Download Failed.Check Internet Connection!!",Toast.LENGTH_LONG).show();
                callCancelled(cbutton,dbutton);
            }else {
                callDownloading(cbutton,dbutton);
                // From Honeycomb on, plain execute runs tasks one after another, so the thread
                // pool executor lets several downloads run at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DownloadFileTask dft = new DownloadFileTask(refno, view);
                    dft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // onPreExecute has already run on this thread inside executeOnExecutor, and
                    // onPostExecute runs later on the same thread, so the task is registered
                    // before doCancel can look for it.
                    Props.mDownloading.put(refno, dft);
                } else {
                    DownloadFileTask dft = new DownloadFileTask(refno, view);
                    dft.execute();
                    Props.mDownloading.put(refno, dft);
                }
            }
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a recycled row whose ViewHolder tag is reused instead of
		// calling findViewById again.
		View row = convertView;
        ViewHolder holder;
        if (row == null) {
            // The layout id is resolved by name through getResourceValue, so the layout must exist
            // in the host app's R class.
            row = inflater.inflate(getResourceValue("layout","mnotify_listitem_discuss"), parent, false);
            holder = new ViewHolder();
            holder.wrapper = (LinearLayout) row.findViewById(getResourceValue("id","mnotify_wrapper"));
            holder.title = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_title"));
            holder.msg = (TextView) row.findViewById(getResourceValue("id","mnotify_comment"));
            holder.sid = (TextView) row.findViewById(getResourceValue("id","mnotify_senderId"));
            holder.time = (TextView) row.findViewById(getResourceValue("id","mnotify_time"));
            holder.tmsg = (TableLayout) row.findViewById(getResourceValue("id","mnotify_tblmsg"));
            holder.inner = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_inner_struct"));
            holder.mThumbnail = (ImageView) row.findViewById(getResourceValue("id","mnotify_thumbnail"));
            holder.layout_file = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_layout_file"));
            holder.layout_type = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_layout_type"));
            holder.file_ext = (TextView) row.findViewById(getResourceValue("id","mnotify_file_ext"));
            holder.file_name = (TextView) row.findViewById(getResourceValue("id","mnotify_file_name"));
            holder.filmstrip = (ImageView) row.findViewById(getResourceValue("id","mnotify_filmstrip"));
            holder.cancel = (Button) row.findViewById(getResourceValue("id","mnotify_cancel"));
            holder.download = (Button) row.findViewById(getResourceValue("id","mnotify_download"));
            holder.prog_circle = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_prog_circle"));
            holder.mVideoView = (ImageView) row.findViewById(getResourceValue("id","mnotify_mvideo"));
            holder.mPicture = (ImageView) row.findViewById(getResourceValue("id","mnotify_mpicture"));
            holder.caption = (RelativeLayout) row.findViewById(getResourceValue("id","mnotify_caption"));
            holder.captiontext = (TextView) row.findViewById(getResourceValue("id","mnotify_captiontext"));
            // setBackground exists only from Jelly Bean on; older versions take the deprecated
            // setBackgroundDrawable with the same drawables.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.caption.setBackground(customView(Color.parseColor("#4ddbff"), Color.WHITE));
                holder.layout_type.setBackground(setRoundBg());
                holder.filmstrip.setBackground(getCustomDrawable("mnotify_repeatstrip.png"));
                holder.cancel.setBackground(getCustomDrawable("mnotify_cancel.png"));
                holder.download.setBackgroundDrawable(getCustomDrawable("mnotify_da.png"));
                holder.mVideoView.setBackground(getCustomDrawable("mnotify_repeatstrip.png"));
            }else{
                holder.caption.setBackgroundDrawable(customView(Color.parseColor("#4ddbff"), Color.WHITE));
                holder.layout_type.setBackgroundDrawable(setRoundBg());
                holder.filmstrip.setBackgroundDrawable(getCustomDrawable("mnotify_repeatstrip.png"));
                holder.cancel.setBackgroundDrawable(getCustomDrawable("mnotify_cancel.png"));
                holder.download.setBackgroundDrawable(getCustomDrawable("mnotify_da.png"));
                holder.mVideoView.setBackgroundDrawable(getCustomDrawable("mnotify_repeatstrip.png"));
            }

            // The tag carries the holder to later getView calls and to toggleDownload and
            // DownloadFileTask, which read it back from the row.
            row.setTag(holder);
        }else {
            holder = (ViewHolder) row.getTag();
        }
        // Comment, reference number and type are read afresh each call because the row may have
        // shown a different message before.
        ChatMessage cmsg = getItem(position);
        decryptedMsg = cmsg.getComment();
        refrno = getRefNo(position);
        // Type "5" carries hex of UTF-8 bytes, e.g. "4869" decodes to bytes 0x48 0x69, giving
        // "Hi"; if decoding fails, the raw hex text is kept. The message then reaches the
        // plain-text branch below.
        if (cmsg.msgtype.equalsIgnoreCase("5")) {
            try {
            	bytes = Hex.decodeHex(decryptedMsg.toCharArray());
                decryptedMsg = new String(bytes, "UTF-8");
    		} catch (Exception e1) {	}
        }
        // A recycled row may still show another type's views, so the table, media block, progress
        // area and caption start hidden.
        holder.tmsg.setVisibility(View.GONE);
        holder.inner.setVisibility(View.GONE);
        holder.prog_circle.setVisibility(View.GONE);
        holder.caption.setVisibility(View.GONE);
        // Type "11" is a JSON array of objects keyed "1" to "n". A one-key object becomes a
        // full-width line, and a larger object becomes a row of bordered cells. Each value is
        // either a JSON object string with text, align, color, font and size, or plain text, e.g.
        // [{"1":"Total"},{"1":"Item","2":"12.50"}].
        if (cmsg.msgtype.equalsIgnoreCase("11")) {
            holder.msg.setVisibility(View.GONE);
            // The table is rebuilt on every bind, so views left from the previous message are
            // dropped first.
            holder.tmsg.removeAllViews();
            holder.tmsg.setVisibility(View.VISIBLE);
            try {
                JSONArray jsonArr = new JSONArray(decryptedMsg);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject columns = jsonArr.getJSONObject(i);
                    String columnval;
                    if(columns.length() == 1){
                        TextView anytv = new TextView(getContext());
                        try {
                            // The value is stringified and parsed as JSON; a plain-text value
                            // fails to parse, so the catch below uses it unformatted.
                            JSONObject format_col = new JSONObject(String.valueOf(columns.get("1")));
                            if(format_col.has("text")){ columnval = String.valueOf(format_col.get("text")); }else{ columnval = ""; }
                            String tempCol = columnval;
                            // Explicit align L, R or C maps to left, right or centre, and any
                            // other value gives left. Without align, text that has its tags
                            // stripped and holds only digits, '.', ',' and '%' goes right, e.g.
                            // "12.50%" right and "12 items" left; an empty string fails the + and
                            // goes left.
                            anytv.setGravity(format_col.has("align")?
                                    (String.valueOf(format_col.get("align")).equalsIgnoreCase("L")?Gravity.LEFT:
                                    (String.valueOf(format_col.get("align")).equalsIgnoreCase("R")?Gravity.RIGHT:
                                    (String.valueOf(format_col.get("align")).equalsIgnoreCase("C")?Gravity.CENTER:Gravity.LEFT))):
                                    tempCol.replaceAll("\\<.*?>","").matches("^[0-9.,%]+$")?Gravity.RIGHT:Gravity.LEFT);
                            // Color and font are wrapped in one font tag for Html.fromHtml, e.g.
                            // {"text":"Due","color":"red"} gives <font color="red">Due</font>.
                            if (format_col.has("color")) {
                                if (format_col.has("font")) {
                                    columnval = "<font color=\"" + format_col.get("color") + "\" face=\"" + format_col.get("font") + "\">" + columnval + "</font>";
                                } else {
                                    columnval = "<font color=\"" + format_col.get("color") + "\">" + columnval + "</font>";
                                }
                            } else {
                                if(format_col.has("font")){
                                    columnval = "<font face=\"" + format_col.get("font") + "\">" + columnval + "</font>";
                                }
                            }
                            // Size "s" gives 14, "m" 18 and "l" 22, in the sp unit that
                            // setTextSize(float) uses; any other or missing size gives 14.
                            anytv.setTextSize(format_col.has("size")?
                                    (String.valueOf(format_col.get("size")).equalsIgnoreCase("s")?14:
                                    (String.valueOf(format_col.get("size")).equalsIgnoreCase("m")?18:
                                    (String.valueOf(format_col.get("size")).equalsIgnoreCase("l")?22:14 ))):14);
                        }catch (Exception imronf){
                            // Plain-text cell: no colour, font or size, with alignment decided
                            // only by the numeric-text test.
                            columnval = String.valueOf(columns.get("1"));
                            String tempCol = columnval;
                            anytv.setGravity(tempCol.replaceAll("\\<.*?>","").matches("^[0-9.,%]+$")?Gravity.RIGHT:Gravity.LEFT);
                        }
                        anytv.setText(Html.fromHtml(columnval));
                        // A child of TableLayout that is not a TableRow spans the full table
                        // width, which suits headings and single-value lines.
                        holder.tmsg.addView(anytv, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                    }else {
                        TableRow tr = new TableRow(getContext());
                        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        // Keys are read as "1" to "n" in order, so they must run without gaps.
                        // With {"1":..,"3":..}, get("2") throws in both the try and the catch, and
                        // the outer catch ends the table with the rows built so far.
                        for (int j = 1; j <= columns.length(); j++) {
                            TextView anytv = new TextView(getContext());
                            try {
                                JSONObject format_col = new JSONObject(String.valueOf(columns.get(String.valueOf(j))));
                                if (format_col.has("text")) {
                                    columnval = String.valueOf(format_col.get("text"));
                                } else {
                                    columnval = "";
                                }
                                String tempCol = columnval;
                                anytv.setGravity(format_col.has("align") ?
                                        (String.valueOf(format_col.get("align")).equalsIgnoreCase("L") ? Gravity.LEFT :
                                                (String.valueOf(format_col.get("align")).equalsIgnoreCase("R") ? Gravity.RIGHT :
                                                        (String.valueOf(format_col.get("align")).equalsIgnoreCase("C") ? Gravity.CENTER : Gravity.LEFT))) :
                                        tempCol.replaceAll("\\<.*?>", "").matches("^[0-9.,%]+$") ? Gravity.RIGHT : Gravity.LEFT);
                                if (format_col.has("color")) {
                                    if (format_col.has("font")) {
                                        columnval = "<font color=\"" + format_col.get("color") + "\" face=\"" + format_col.get("font") + "\">" + columnval + "</font>";
                                    } else {
                                        columnval = "<font color=\"" + format_col.get("color") + "\">" + columnval + "</font>";
                                    }
                                } else {
                                    if (format_col.has("font")) {
                                        columnval = "<font face=\"" + format_col.get("font") + "\">" + columnval + "</font>";
                                    }
                                }
                                anytv.setTextSize(format_col.has("size") ?
                                        (String.valueOf(format_col.get("size")).equalsIgnoreCase("s") ? 14 :
                                                (String.valueOf(format_col.get("size")).equalsIgnoreCase("m") ? 18 :
                                                        (String.valueOf(format_col.get("size")).equalsIgnoreCase("l") ? 22 : 14))) : 14);
                            } catch (Exception otherex) {
                                columnval = String.valueOf(columns.get(String.valueOf(j)));
                                String tempCol = columnval;
                                anytv.setGravity(tempCol.replaceAll("\\<.*?>", "").matches("^[0-9.,%]+$") ? Gravity.RIGHT : Gravity.LEFT);
                            }
                            anytv.setText(Html.fromHtml(columnval));
                            anytv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Each multi-column cell gets its own bordered background so the
                                // cells show a grid.
                                anytv.setBackground(getRowBorder());
                            }else{
                                anytv.setBackgroundDrawable(getRowBorder());
                            }
                            // Padding is in pixels, not dp, so the gap shrinks on denser screens.
                            anytv.setPadding(3, 3, 3, 3);
                            tr.addView(anytv);
                        }
                        holder.tmsg.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }catch (Exception imn){}
        }else if (cmsg.msgtype.equalsIgnoreCase("12")) {
            // Type "12" is a media attachment; every media view starts hidden and the switch below
            // shows only those for the chosen FileEnums case.
            holder.msg.setVisibility(View.GONE);
            holder.inner.setVisibility(View.VISIBLE);
            holder.mThumbnail.setVisibility(View.GONE);
            holder.layout_file.setVisibility(View.GONE);
            holder.filmstrip.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
            holder.mPicture.setVisibility(View.GONE);
            holder.mVideoView.setVisibility(View.GONE);
            holder.prog_circle.setVisibility(View.GONE);
            // Defaults that are kept when the database lookup below throws; fileSize then shows
            // "Unknown" on the download button.
            String fileNam = "", thumbUrl = "", fileSize="Unknown", caption="";
            try{
                FileEnums display = null;
                JSONArray jsonArr = new JSONArray(decryptedMsg);
                // Only FileType is read from each array element; the rest comes from the database
                // record for this row's reference number, so every element uses the same record.
                for (int i = 0; i < jsonArr.length(); i++) {
                    try {
                        JSONObject filemsg = jsonArr.getJSONObject(i);
                        ftype = filemsg.getString("FileType");
                        MediaMessage med_msg = db.getMediaMessage(refrno);
                        path = med_msg.getLocUrl();
                        // The file name is the last path segment of the web URL without the query,
                        // cut after the first "~". For example ".../files/42~report.pdf?x=1" gives
                        // "42~report.pdf", then "report.pdf".
                        StringBuilder sb = new StringBuilder(med_msg.getWebUrl().replaceFirst(".*/([^/?]+).*","$1"));
                        if (sb.indexOf("~") == -1) {
                            fileNam = sb.toString();
                        } else {
                            fileNam = sb.substring(sb.indexOf("~") + 1, sb.length());
                        }
                        // An empty local path means the file has not been downloaded, so the
                        // blurred thumbnail is shown whatever the type.
                        if(path.equals("")){
                            display = FileEnums.THUMBNAIL;
                        }else if (ftype.equalsIgnoreCase("Picture")) {
                            display = FileEnums.PICTURE;
                        } else if (ftype.equalsIgnoreCase("Video")) {
                            display = FileEnums.VIDEO;
                        } else {
                            display = FileEnums.FILE;
                        }
                        thumbUrl = med_msg.getThumbnail();
                        log.info("Thumbnail path:"+thumbUrl);
                        // With no local file, path takes the thumbnail location, so the Uri logged
                        // below still names something.
                        if(path.equals("")){ path = thumbUrl; }
                        fileSize = med_msg.getFileSize();
                        caption = med_msg.getCaption();
                    } catch (Exception bytign) {    }
                    try {
                        uri = Uri.parse(path);
                    } catch (Exception noMessage) {
                        try {
                            uri = Uri.parse(DiscussArrayAdapter.class.getResource("user_placeholder_error.png").toString());
                        } catch (Exception relaxno) {   }
                    }
                    log.info("File Uri:"+uri);
                    // Captions are HTML with clickable links; if HTML parsing throws, the raw
                    // caption text is shown instead.
                    if (caption != null && !caption.equals("")) {
                        holder.caption.setVisibility(View.VISIBLE);
                        try{
                            holder.captiontext.setMovementMethod(LinkMovementMethod.getInstance());
                            holder.captiontext.setText(Html.fromHtml(caption));
                        }catch (Exception caption_ex){
                            holder.captiontext.setText(caption);
                        }
                    }
                    switch (display) {
                        case THUMBNAIL:
                            holder.mThumbnail.setVisibility(View.VISIBLE);
                            holder.download.setVisibility(View.VISIBLE);
                            holder.layout_file.setVisibility(View.GONE);
                            holder.filmstrip.setVisibility(View.GONE);
                            holder.cancel.setVisibility(View.GONE);
                            holder.mPicture.setVisibility(View.GONE);
                            holder.mVideoView.setVisibility(View.GONE);
                            // A fresh wheel is made on every bind and replaced below by the stored
                            // one when a download for this message is running.
                            ProgressWheel progressBar = new ProgressWheel(getContext());
                            // Before download the button label is the stored file size.
                            holder.download.setText(fileSize);
                            holder.download.setTextColor(Color.WHITE);
                            holder.download.bringToFront();
                            holder.mThumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.mThumbnail.setAdjustViewBounds(true);
                            final ImageView gthumb = holder.mThumbnail;
                            final String thum_url = thumbUrl;
                            // The thumbnail is first loaded as a local file and blurred. If that
                            // fails, onError retries the same string as a Uri through Picasso,
                            // falling back to the error placeholder image.
                            Picasso.with(getContext()).load(new File(thumbUrl)).transform(blurTransformation).into(holder.mThumbnail,
                                    new Callback() {
                                            @Override
                                            public void onSuccess() {}
                                            @Override
                                            public void onError() {
                                                try {
                                                    Picasso.with(getContext()).load(thum_url)
                                                            .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                            .transform(blurTransformation).into(gthumb);
                                                }catch(Exception noimage){}
                                            }
                                        });
                            // Files that are not yet downloaded also show the extension badge and
                            // name over the blurred thumbnail; videos get the filmstrip overlay.
                            if (ftype.equalsIgnoreCase("File")) {
                                log.info("File :" + fileNam);
                                holder.layout_file.setVisibility(View.VISIBLE);
                                // The extension is the text after the last dot, uppercased, e.g.
                                // "report.pdf" gives "PDF"; with no dot, lastIndexOf gives -1, so
                                // the whole name is used.
                                holder.file_ext.setText(fileNam.substring(fileNam.lastIndexOf(".") + 1, fileNam.length()).toUpperCase());
                                holder.file_name.setText(fileNam);
                                holder.file_name.setTypeface(Typeface.create("serif", Typeface.BOLD_ITALIC));
                                try {
                                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    relativeParams.addRule(RelativeLayout.BELOW, getResourceValue("id", "mnotify_download"));
                                    holder.layout_file.addView(holder.file_name, relativeParams);
                                } catch (Exception filee) {
                                    log.error("ERROR Adding File:" + filee.getMessage());
                                }
                            } else if (ftype.equalsIgnoreCase("Video")) {
                                holder.filmstrip.setVisibility(View.VISIBLE);
                            }
                            // Reusing the stored wheel lets a recycled row keep showing the
                            // progress of the download that is still running.
                            if (Props.progressQuants.containsKey(refrno)) {
                                progressBar = (ProgressWheel) Props.progressQuants.get(refrno);
                            }else{
                                progressBar.setLinearProgress(true);
                                progressBar.setBarColor(Color.WHITE);
                                progressBar.setVisibility(View.GONE);
                            }
                            // A running download shows cancel instead of download and moves the
                            // wheel into this row's progress area.
                            if (Props.mDownloading.containsKey(getRefNo(position))) {
                                holder.download.setVisibility(View.GONE);
                                holder.cancel.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                holder.prog_circle.setVisibility(View.VISIBLE);
                                holder.prog_circle.bringToFront();
                                // A view can have only one parent, so the wheel is detached from
                                // the row it was last in before being added here; a new wheel has
                                // no parent, so the removal throws and is only logged.
                                try {((ViewGroup)progressBar.getParent()).removeView(progressBar);}catch (Exception rem3){log.error("Error on removing progress:"+rem3.getMessage());}
                                // The wheel is 200 by 200 pixels, centred in the progress area.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 200);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                holder.prog_circle.addView(progressBar, params);
                            } else {
                                // With no running download the wheel is detached and hidden, and
                                // the download button returns.
                                try {((ViewGroup)progressBar.getParent()).removeView(progressBar);}catch (Exception rem4){log.error("Error on removing progress1:"+rem4.getMessage());}
                                holder.download.setVisibility(View.VISIBLE);
                                holder.cancel.setVisibility(View.GONE);
                                holder.prog_circle.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                            break;
                        case PICTURE:
                            holder.mPicture.setVisibility(View.VISIBLE);
                            holder.mThumbnail.setVisibility(View.GONE);
                            holder.layout_file.setVisibility(View.GONE);
                            holder.filmstrip.setVisibility(View.GONE);
                            holder.cancel.setVisibility(View.GONE);
                            holder.download.setVisibility(View.GONE);
                            holder.mVideoView.setVisibility(View.GONE);
                            holder.prog_circle.setVisibility(View.GONE);
                            holder.mPicture.setScaleType(ImageView.ScaleType.CENTER);
                            holder.mPicture.setAdjustViewBounds(true);
                            final String thu_url = thumbUrl;
                            final String img_path = path;
                            final ImageView picture = holder.mPicture;
                            // The thumbnail is loaded first. On success the full image replaces it
                            // and uses the thumbnail as both placeholder and error image, so a
                            // failed full load leaves the thumbnail in place.
                            Picasso.with(getContext()).load(new File(thumbUrl))
                                    .into(holder.mPicture, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                Picasso.with(getContext()).load(new File(img_path))
                                                        .placeholder(picture.getDrawable())
                                                        .error(picture.getDrawable())
                                                        .into(picture);
                                            } catch (Exception e) {
                                                // Reached only when building the request throws at
                                                // once; the blurred thumbnail then serves as the
                                                // picture.
                                                Picasso.with(getContext()).load(new File(thu_url))
                                                        .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                            .transform(blurTransformation)
                                                        .into(picture);
                                            }
                                        }
                                        @Override
                                        public void onError() {
                                            // The thumbnail failed, so the full image is tried
                                            // directly, with the error placeholder if it also
                                            // fails.
                                            try{
                                            Picasso.with(getContext()).load(new File(img_path))
                                                    .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                    .into(picture);
                                            }catch (Exception minimg){
                                                Picasso.with(getContext()).load(new File(thu_url))
                                                        .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                            .transform(blurTransformation)
                                                        .into(picture);
                                            }
                                        }
                                    });
                            break;
                        case VIDEO:
                            holder.mVideoView.setVisibility(View.VISIBLE);
                            holder.filmstrip.setVisibility(View.VISIBLE);
                            holder.mThumbnail.setVisibility(View.GONE);
                            holder.layout_file.setVisibility(View.GONE);
                            holder.cancel.setVisibility(View.GONE);
                            holder.download.setVisibility(View.GONE);
                            holder.mPicture.setVisibility(View.GONE);
                            holder.prog_circle.setVisibility(View.GONE);
                            final String vid_path = path;
                            final String thu_url1 = thumbUrl;
                            holder.filmstrip.bringToFront();
                            holder.mVideoView.setScaleType(ImageView.ScaleType.CENTER);
                            holder.mVideoView.setAdjustViewBounds(true);
                            final ImageView video = holder.mVideoView;
                            // Same order as for pictures: the thumbnail first, then the video file
                            // itself as an image, keeping the thumbnail on failure.
                            Picasso.with(getContext()).load(new File(thumbUrl))
                                    .into(holder.mVideoView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                Picasso.with(getContext()).load(new File(vid_path))
                                                        .placeholder(video.getDrawable())
                                                        .error(video.getDrawable())
                                                        .into(video);
                                            } catch (Exception e) {
                                                // If building the request throws, a mini frame is
                                                // taken from the video file; when none can be made,
                                                // the blurred thumbnail is used instead.
                                                Bitmap b = ThumbnailUtils.createVideoThumbnail(vid_path, MediaStore.Images.Thumbnails.MINI_KIND);
                                                if(b == null){
                                                    Picasso.with(getContext()).load(new File(thu_url1))
                                                            .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                            .transform(blurTransformation)
                                                            .into(video);
                                                }else{
                                                    video.setImageBitmap(b);
                                                }
                                            }
                                        }
                                        @Override
                                        public void onError() {
                                            try{
                                                // The thumbnail failed, so the video path is tried
                                                // directly, keeping whatever image the view already
                                                // holds as placeholder and error.
                                                Picasso.with(getContext()).load(new File(vid_path))
                                                        .placeholder(video.getDrawable())
                                                        .error(video.getDrawable())
                                                        .into(video);
                                            }catch (Exception minimg){
                                                Bitmap b = ThumbnailUtils.createVideoThumbnail(vid_path, MediaStore.Images.Thumbnails.MINI_KIND) ;
                                                if(b == null) {
                                                    Picasso.with(getContext()).load(new File(thu_url1))
                                                            .error(getCustomDrawable("mnotify_user_placeholder_error.png"))
                                                            .transform(blurTransformation)
                                                            .into(video);
                                                }else{
                                                    video.setImageBitmap(b);
                                                }
                                            }
                                        }
                                    });
                            break;
                        case FILE:
                            // Downloaded non-media files show only the extension badge and name;
                            // no image is loaded.
                            holder.layout_file.setVisibility(View.VISIBLE);
                            holder.mThumbnail.setVisibility(View.GONE);
                            holder.filmstrip.setVisibility(View.GONE);
                            holder.cancel.setVisibility(View.GONE);
                            holder.download.setVisibility(View.GONE);
                            holder.mPicture.setVisibility(View.GONE);
                            holder.mVideoView.setVisibility(View.GONE);
                            holder.prog_circle.setVisibility(View.GONE);
                            // Same extension rule as the undownloaded file case above, e.g.
                            // "notes.txt" gives "TXT".
                            holder.file_ext.setText(fileNam.substring(fileNam.lastIndexOf(".") + 1, fileNam.length()).toUpperCase());
                            holder.file_name.setText(fileNam);
                            holder.file_name.setTypeface(Typeface.create("serif", Typeface.BOLD_ITALIC));
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception picx) {
            }
        } else {
            // Plain messages, including decoded type "5", are shown as HTML with clickable links;
            // if HTML parsing throws, the raw text is set.
            holder.msg.setVisibility(View.VISIBLE);
            holder.tmsg.setVisibility(View.GONE);
            try {
                holder.msg.setMovementMethod(LinkMovementMethod.getInstance());
                holder.msg.setText(Html.fromHtml(decryptedMsg));
            } catch (Exception e) {
                holder.msg.setText(decryptedMsg);
            }
        }
        // Runs after the type branches, so a type missing from Props.supportedFormats replaces
        // their text with a fixed notice.
        if (!Props.supportedFormats.contains(cmsg.msgtype)) {
            holder.msg.setVisibility(View.VISIBLE);
            holder.tmsg.setVisibility(View.GONE);
            try {
                holder.msg.setText(Html.fromHtml("Format is not recognized."));
            } catch (Exception msg) { }
        }
        holder.sid.setText(cmsg.sid);
        holder.time.setText(cmsg.time);

        // Links are added after the text is set, because Linkify works on the current text. ALL
        // covers web, email, phone and map patterns. Linkify drops the links a text already has,
        // so text that carries its own links is left as it is.
        if (holder.msg.getUrls().length == 0)
            Linkify.addLinks(holder.msg,Linkify.ALL);
        // Applies to links from the HTML text and from Linkify alike.
        holder.msg.setLinkTextColor(Color.parseColor("#0000CC"));
        try {
            holder.msg.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) { }

        // Type "0" rows are the user's own messages: the sender gets a "You :" prefix and the
        // bubble aligns right; a selected row gets the highlight fill instead.
        if (cmsg.msgtype.equalsIgnoreCase("0")) {
            holder.sid.setText("You :"+cmsg.sid);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.wrapper.setBackground(mSelectedItemsIds.get(position)?customView(Color.parseColor("#77f4f9"),Color.WHITE):customView(Color.WHITE,Color.WHITE));
            }else{
                holder.wrapper.setBackgroundDrawable(mSelectedItemsIds.get(position)?customView(Color.parseColor("#77f4f9"),Color.WHITE):customView(Color.WHITE,Color.WHITE));
            }
            holder.wrapper.setGravity(Gravity.RIGHT);
            // 0x00FFFFFF has alpha 0, so the row background is transparent whether or not the row
            // is selected; the selection shows only through the wrapper fill.
            row.setBackgroundColor(mSelectedItemsIds.get(position)?0x00FFFFFF:(Color.TRANSPARENT));
        }else {
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // For other messages a selected row takes the highlight fill, and otherwise
                    // cmsg.left chooses between two bubble fills; any exception is logged with its
                    // stack trace.
                    holder.wrapper.setBackground(mSelectedItemsIds.get(position)?customView(Color.parseColor("#77f4f9"),Color.WHITE):(cmsg.left?customView(Color.parseColor("#F9E777"),Color.WHITE):customView(Color.parseColor("#86F977"),Color.WHITE)));
                }else{
                    holder.wrapper.setBackgroundDrawable(mSelectedItemsIds.get(position)?customView(Color.parseColor("#77f4f9"),Color.WHITE):(cmsg.left?customView(Color.parseColor("#F9E777"),Color.WHITE):customView(Color.parseColor("#86F977"),Color.WHITE)));
                }
            }catch(Exception er){log.info("Exception :"+ Log.getStackTraceString(er));}
        }
        return row;
	}

	public Bitmap decodeToBitmap(byte[] decodedByte) {
		// BitmapFactory returns null when the bytes are not a supported image.
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

    public List<ChatMessage> getMessageList() {
        // Returns the adapter's own list, so changes made through it skip ArrayAdapter's list and
        // send no notification.
        return messages;
    }

    public void toggleSelection(int position) {
        // SparseBooleanArray.get gives false for absent positions, so an unselected row becomes
        // selected and a selected one is cleared.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void setSelection(int position) {
        selectView(position, true);
    }

    public void removeSelection() {
        // A new array replaces the old one, so an array obtained earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        // Deleting on false rather than storing false keeps getSelectedCount equal to the number
        // of selected rows; each change redraws the list.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        // Positions never selected read as false.
        return mSelectedItemsIds.get(position);
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, so later selection changes show through it until removeSelection
        // replaces it.
        return mSelectedItemsIds;
    }

    public ChatMessage getSelectedItem(){
        // Keys are kept sorted, so keyAt(0) is the lowest selected position; at least one row must
        // be selected.
        return getItem(mSelectedItemsIds.keyAt(0));
    }

    /**
     * The folder is named from the last package segment, for example "com.zalvaria.wnotify" gives
     * "WNOTIFY/appdata/foldr_<filetype>" on external storage. Falls back to getFilesDir() when
     * that is not a directory.
     */
    public File getDataFolder(Context context,String filetype) {
        File dataDir = null;
        String pack = context.getPackageName();
        String foldr = pack.substring(pack.lastIndexOf(".")+1,pack.length()).toUpperCase();
        try {
            // Without mounted storage dataDir stays null, so the isDirectory call below throws and
            // the catch builds the same subfolder under getFilesDir().
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dataDir = new File(Environment.getExternalStorageDirectory(), foldr + "/appdata/foldr_"+filetype);
                if (!dataDir.isDirectory()) {
                    dataDir.mkdirs();
                }
            }
            // If the external folder could not be created, the root of getFilesDir() is used,
            // without the subfolder.
            if(!dataDir.isDirectory()){ dataDir = context.getFilesDir(); }
        }catch(Exception nosd){
            // Example: with storage unmounted and package "com.zalvaria.wnotify", the result is
            // getFilesDir()/WNOTIFY/appdata/foldr_<filetype>.
            if(dataDir == null){  dataDir = new File(context.getFilesDir(), foldr+"/appdata/foldr_"+filetype);
                if (!dataDir.isDirectory()) {
                    dataDir.mkdirs();
                }
            }
        }
        return dataDir;
    }

    public boolean isOnline(Context context) {

        ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns true as soon as any network reports CONNECTED; a null manager or null list
            // counts as offline.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* AsyncTask to Download the file from the available url */
    private class DownloadFileTask extends AsyncTask<String, Float, String> {

                /**
                 * Task state, filled by the constructor, onPreExecute and doInBackground; response
                 * starts as "Failed" and becomes "true" only after at least one chunk is written.
                 */
                String webpath = "", refno = "", filetype = "", filepath = "", filename = "";
                DatabaseHandler db = null;
                ProgressWheel progressBar;
                Button download=null, cancel=null;
                View inner, pc, org;
                String response = "Failed";

                /**
                 * The view must be a row built by getView, since onPreExecute reads its ViewHolder
                 * tag; the task opens its own DatabaseHandler.
                 */
                public DownloadFileTask(String refno, View v){
                    this.refno = refno;
                    this.org = v;
                    db = new DatabaseHandler(getContext());
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the UI thread before doInBackground; the wheel is sized
                    // in dp, e.g. at density 2.0 the radius is 72 px and the bar 10 px.
                    final float scale = getContext().getResources().getDisplayMetrics().density;
                    ViewHolder holder1;
                    holder1 = (ViewHolder) org.getTag();
                    cancel = holder1.cancel;
                    download = holder1.download;
                    inner = holder1.inner;
                    pc = holder1.prog_circle;
                    progressBar = new ProgressWheel(getContext());
                    progressBar.setLinearProgress(true);
                    progressBar.setBarColor(Color.WHITE);
                    progressBar.setCircleRadius((int)(36 * scale));
                    progressBar.setBarWidth((int)(5 * scale));
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.spin();
                    // Storing the wheel under the reference number lets getView put it back into a
                    // recycled row while the download runs.
                    Props.progressQuants.put(refno,progressBar);
                    pc.setVisibility(View.VISIBLE);
                    pc.bringToFront();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 200);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    ((RelativeLayout)pc).addView(progressBar,params);
                }
                @Override
                protected String doInBackground(String... args) {

                    // Web URL and file type are read from the database by reference number; the
                    // file name follows the same last-segment and "~" rule as getView.
                    webpath = db.getWebUrl(refno);
                    filetype = db.getFiletype(refno);
                    StringBuilder sb = new StringBuilder(webpath.replaceFirst(".*/([^/?]+).*","$1"));
                    filename = sb.indexOf("~")==-1?sb.toString():sb.substring(sb.indexOf("~")+1, sb.length());
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        URL filURL = new URL(webpath);
                        byte[] buffer = new byte[1024];
                        long total = 0;
                        // A cancel requested before the connection opens ends the task without any
                        // network access.
                        if(isCancelled()) {
                            response = "Download Cancelled.";
                            return response;
                        }
                        HttpURLConnection connection = (HttpURLConnection) filURL.openConnection();
                        int resCode = connection.getResponseCode();
                        // Only 200 and 202 count as success; any other status returns the server's
                        // reason text, which onPostExecute shows in the dialog.
                        if(resCode != HttpURLConnection.HTTP_ACCEPTED && resCode != HttpURLConnection.HTTP_OK){
                            response = connection.getResponseMessage();
                            return response;
                        }
                        // Example: a 5 MB body with 2 MB free gives (5242880 - 2097152) / 1048576
                        // = 3.00, so the message asks to free 3.00 MB.
                        long fileSize = connection.getContentLength();
                        File dataDir = getDataFolder(getContext(),filetype);
                        long freespace = dataDir.getFreeSpace();
                        if(fileSize > freespace){
                            response = "Insufficient Storage.Free "+
                                    String.format("%.2f",(fileSize-freespace)/(1024.0*1024.0))+" MB space.";
                            return response;
                        }
                        // The body is read through the connection that was checked above.
                        inputStream = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
                        // The local name is the reference number, an underscore and the file name,
                        // which keeps equal names from different messages apart.
                        File cacheFile = new File(dataDir, refno+"_"+filename);
                        // The target is accepted only when its canonical path starts with the
                        // canonical data folder plus a separator, so the file is always written
                        // inside that folder.
                        if (!cacheFile.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
                            response = "Invalid file name";
                            return response;
                        }
                        cacheFile.createNewFile();
                        filepath = cacheFile.getAbsolutePath();
                        outputStream = new FileOutputStream(cacheFile);
                        Props.progressQuants.put(refno,progressBar);
                        int dataSize;
                        // Reads 1 KB at a time and checks for cancellation before each write; a
                        // cancel stops with the partial file kept and response set to "Download
                        // Cancelled."
                        while ((dataSize=inputStream.read(buffer)) != -1) {
                            if (isCancelled()) {
                                response = "Download Cancelled.";
                                break;
                            }
                            total+=dataSize;
                            outputStream.write(buffer, 0, dataSize);
                            // Progress is the fraction written so far, e.g. 512 KB of 2 MB gives
                            // 0.25; an unknown length of -1 makes the fraction negative.
                            float uploaded = (float)total / fileSize;
                            publishProgress(uploaded);
                            response = "true";
                        }
                        outputStream.close();
                    } catch (Exception e) {
                        // Any I/O or URL error ends the download, and its message becomes the
                        // dialog text.
                        response = e.getMessage();
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing in finally also covers the early returns and exceptions;
                            // closing a stream a second time has no further effect.
                            if (outputStream != null)outputStream.close();
                            if (inputStream != null)inputStream.close();
                        } catch (Exception ignored){}
                    }
                    return response;
                }
                @Override
                protected void onProgressUpdate(Float... dprogress) {
                    super.onProgressUpdate();
                    progressBar.setBarColor(Color.parseColor("#26ce61"));
                    progressBar.setProgress((float) dprogress[0]);
                    Props.progressQuants.put(refno, progressBar);
                }
                @Override
                protected void onCancelled(String isdownloaded) {
                    progressBar.setVisibility(View.GONE);
                    doCancel();
                }
                @Override
                protected void onCancelled() {
                    progressBar.setVisibility(View.GONE);
                    doCancel();
                }
                protected void doCancel(){
                    // Map entries are removed only while the task is still registered. The
                    // download button is not restored here: the cancel path has already shown it
                    // through callCancelled, and a failure shows it in onPostExecute.
                    if (Props.mDownloading.containsKey(refno)) {
                        Props.mDownloading.remove(refno);
                        if (Props.progressQuants.containsKey(refno)) {
                            Props.progressQuants.remove(refno);
                        }
                    }
                    cancel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                protected void onPostExecute(String isdownloaded) {
                    // Clears the task's map entries and hides cancel and the wheel before the
                    // outcome is handled.
                    doCancel();
                    if ("true".equals(isdownloaded)) {
                        // Storing the local path makes the next getView see a non-empty path and
                        // show the picture, video or file view.
                        db.updateLocalUrl(refno,filepath);
                        if (Props.progressQuants.containsKey(refno)) {
                            Props.progressQuants.remove(refno);
                        }
                        notifyDataSetChanged();
                    }else{
                        // Any result other than "true" is reported in a dialog, such as the server
                        // reason, the storage message or an exception message, and the download
                        // button returns.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(isdownloaded+".Try again Later.");
                        builder.setPositiveButton("OK", null);
                        builder.show();
                        download.setVisibility(View.VISIBLE);
                    }
                }
    }

    private void callCancelled(Button b1, Button b2){
        // The first argument is hidden and the second shown; callers pass cancel then download.
        b1.setVisibility(View.GONE);
        b2.setVisibility(View.VISIBLE);
    }

    private void callDownloading(Button b1,Button b2){
        // Opposite of callCancelled: cancel is shown and download hidden while a task runs.
        b1.setVisibility(View.VISIBLE);
        b2.setVisibility(View.GONE);
    }

    private int getResourceValue(String resClass, String resField) {
        int returnValue = -1;
        try {
            // Looks up the nested R class of the app's package by name, e.g. "layout" gives
            // <package>.R$layout, and reads the named static int field.
            Class<?> R = Class.forName(getContext().getPackageName() + ".R$" + resClass);
            Field xField = R.getDeclaredField(resField);
            xField.setAccessible(true);
            // The fields are static, so the instance passed to get is ignored; it only satisfies
            // the reflection call.
            Object value = R.newInstance();
            log.info(""+xField.get(value));
            returnValue = (Integer) xField.get(value);
        } catch (Exception e) {
            log.error("" + e);
            Toast.makeText(getContext(), "No Resource Found Named " + resField + " in res/" + resClass + " Folder", Toast.LENGTH_LONG).show();
            // A missing name logs the error, shows a toast and returns -1, which later layout and
            // view lookups receive unchanged.
            returnValue = -1;
        }
        return returnValue;
    }

    private Drawable getCustomDrawable(String imageName){
        Drawable drawable;
        BitmapDrawable bitmap;
        try {
            URL imageUrl;
            // The name is resolved relative to this class's package on the class path, not from
            // Android resources.
            imageUrl = DiscussArrayAdapter.class.getResource(imageName);
            Bitmap noimage = BitmapFactory.decodeStream(imageUrl.openStream());
            bitmap = new BitmapDrawable(noimage);
        } catch(Exception ioe) {
            log.info("IMAGE ERRRORRRRRRR:::"+Log.getStackTraceString(ioe));
            // On any failure the result is null, and a null background leaves the view without
            // one.
            bitmap = null;
        }
        drawable = (Drawable)bitmap;
        return drawable;
    }

    private GradientDrawable getRowBorder(){
        // Cell background for table rows: white fill with a 1 px border.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setStroke(1,Color.parseColor("#99cc00"));
        return shape;
    }

    private GradientDrawable setRoundBg(){
        // Oval badge behind the file extension, with an intrinsic size of 120 by 120 pixels.
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor("#666666"));
        shape.setSize(120, 120);
        return shape;
    }

    public GradientDrawable customView(int backgroundColor,int borderColor){
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Eight values give x and y radii for each of the four corners, so every corner is rounded
        // by 8 px; the 1 px stroke uses borderColor.
        shape.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
        shape.setColor(backgroundColor);
        shape.setStroke(1, borderColor);
        return shape;
    }
}
