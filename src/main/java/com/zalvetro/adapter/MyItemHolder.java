/*
 * Holds and fills one call-record row of a RecyclerView list driven by MySectionAdapter. The
 * constructor binds the row's views and makes the whole row clickable. refresh then fills the
 * views from a row map of string values and stores the position and the map as view tags, so the
 * click handlers later read the row currently shown. The adapter's layoutType picks the look: in
 * selection and trash modes the contact image toggles the row's CHECK flag with a flip animation,
 * otherwise a QuickContactBadge shows a round contact photo. Row clicks and selection changes are
 * reported as messages to the adapter's handler.
 */
package com.zalvetro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.untils.ContactUntil;
import com.zalvetro.untils.StringUntil;
import com.zalvetro.view.Rotate3dAnimation;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;

public class MyItemHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    private final String TAG = "MyItemHolder";

    /**
     * These are keys into each row map; the same strings are repeated in MySectionAdapter, so
     * renaming one here alone breaks the lookups.
     */
    private String TITLE = "TITLE";
    private String SUB = "SUB";
    private String TIME = "TIME";
    private String MARK = "MARK";
    private String ID = "ID", TYPE = "TYPE", PHONE = "PHONE", CONTACTID = "CONTACTID";
    private String STORE = "STORE";
    private String CLOUD = "CLOUD";
    private String FILEPATH = "FILEPATH", FILENAME = "FILENAME";
    private String DATETIME = "DATETIME";
    private String CHECK = "CHECK", DELETEDAY = "DELETEDAY";

    /**
     * Values of MySectionAdapter.layoutType: CHECK_TYPE shows a selectable image, BOX_TYPE a
     * selectable image plus a days-left countdown, and any other value, such as NON_TYPE, the
     * contact badge.
     */
    public static final int CHECK_TYPE = 1, BOX_TYPE = 2, NON_TYPE = 0;

    @BindView(R.id.layout) View view;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.sub) TextView sub;
    @BindView(R.id.time) TextView time;
    @BindView(R.id.mark) TextView mark;
    @BindView(R.id.imageView2) ImageView type;
    @BindView(R.id.imageView3) ImageView storeImageView;
    @BindView(R.id.imageView4) ImageView cloudImageView;
    @BindView(R.id.quickcontact) QuickContactBadge badgeMedium;
    @BindView(R.id.imagecontact) ImageView imageContact;

    private MySectionAdapter adapter;

    /**
     * The adapter reference is kept so refresh and the click handlers can read layoutType and
     * reach its handler.
     */
    public MyItemHolder(View itemLayoutView, MySectionAdapter adapter) {
        super(itemLayoutView);
        ButterKnife.bind(this,itemLayoutView);
        itemLayoutView.setOnClickListener(this);
        this.adapter = adapter;
    }

    public void refresh(int position, Map<String,String> data)
    {
        //使用tag 存放行裡面的資料內容
        view.setTag(R.id.tag_first, position);
        // The tags are rewritten on every bind, which keeps a recycled row's click handlers
        // pointing at its current position and map.
        view.setTag(R.id.tag_second, data);
        title.setText(data.get(TITLE));

        sub.setText(data.get(SUB));

        if(adapter.layoutType==BOX_TYPE)
        {
            // Remaining days are Constant.countdownDay minus the absolute day distance that
            // StringUntil.daysOfTwo reports between DELETEDAY and now; with a countdown of 30 and
            // 4 days elapsed, the text is 26 followed by the day string.
            int day= (int) StringUntil.daysOfTwo(Long.valueOf(data.get(DELETEDAY)), new Date().getTime());
            int remain=Constant.countdownDay-Math.abs(day);
            time.setText(remain+time.getContext().getString(R.string.day));
        }
        else
        {   time.setText(data.get(TIME));
        }

        if(data.get(MARK) != null && !data.get(MARK).equals("")) {
            mark.setVisibility(View.VISIBLE);
            mark.setText(data.get(MARK));
        } else
            mark.setVisibility(View.GONE);
        // Any TYPE value containing In gets the incoming call icon; every other value gets the
        // outgoing one.
        if(data.get(TYPE).indexOf("In")>-1)
            type.setImageResource(android.R.drawable.sym_call_incoming);
        else
            type.setImageResource(android.R.drawable.sym_call_outgoing);
        if(adapter.layoutType==CHECK_TYPE || adapter.layoutType==BOX_TYPE)
        {
            badgeMedium.setVisibility(View.GONE);
            // A checked row shows the selected mark at once; otherwise it shows the contact photo,
            // or the default picture if none is found.
            if (data.get(CHECK).equals("true"))
                imageContact.setImageResource(R.drawable.ic_selected);
            else
                imageContact.setImageBitmap(getContactBitmap(imageContact.getContext(),   data.get(CONTACTID)));
            // A new listener is installed on each bind; it reads the map from the row's tag
            // instead of the data parameter, so it acts on whatever row is bound when tapped.
            imageContact.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Bitmap source=null;

                    Map<String,String> data = (Map<String,String>) view.getTag(R.id.tag_second);

                    if(data.get(CHECK).equals("true"))
                    {
                        // Unchecking flips from 0 to 180 degrees and ends on the contact photo;
                        // checking flips from 180 to 0 and ends on the selected icon.
                        data.put(CHECK,"false");
                        source= getContactBitmap(imageContact.getContext(), data.get(CONTACTID));
                        startRotation(0,180);
                    }else
                    {
                        data.put(CHECK,"true");
                        source= BitmapFactory.decodeResource(imageContact.getResources(), R.drawable.ic_selected);
                        startRotation(180,0);
                    }
                    // The edited map goes back into the adapter's list at the tagged position, and
                    // the new picture is parked in imageContact's tag, where StartNextRotate picks
                    // it up when the 150 ms flip ends.
                    adapter.setDataRow((Integer) view.getTag(R.id.tag_first), data);
                    imageContact.setTag(source);
                    //---向handler發送訊息，通知選取狀態改變
                    Message msg =new Message();
                    msg.what = MySectionAdapter.ACTION_SELECT_ROW;
                    // The message carries no position or state; ACTION_SELECT_ROW only tells the
                    // handler's owner that the selection changed.
                    adapter.handler.sendMessage(msg);
                }});

        }else
        {
            imageContact.setVisibility(View.GONE);

            //讓QuickContactBadge 啟動快叫功能列
            Uri contactUri= Uri. withAppendedPath(ContactsContract.Contacts.CONTENT_URI,  data.get(CONTACTID));
            badgeMedium.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
            badgeMedium.assignContactUri(contactUri);

            badgeMedium.setImageBitmap(getCroppedBitmap(getContactBitmap(badgeMedium.getContext(),   data.get(CONTACTID))));
        }

        if(data.get(STORE).equals("0")) {
            storeImageView.setVisibility(View.GONE);
        }else{
            storeImageView.setVisibility(View.VISIBLE);
        }
        // CLOUD 0 hides the icon, 1 shows the syncing image and 2 the pinned one; any other value
        // leaves the icon as the previous bind left it.
        if(data.get(CLOUD).equals("0")) {
            cloudImageView.setVisibility(View.GONE);
        }else if(data.get(CLOUD).equals("1")) {
            cloudImageView.setVisibility(View.VISIBLE);
            cloudImageView.setImageResource(R.drawable.ic_cloud_syncing_light);
        }else if(data.get(CLOUD).equals("2")) {
            cloudImageView.setVisibility(View.VISIBLE);
            cloudImageView.setImageResource(R.drawable.ic_cloud_pinned_light);
        }
        if(adapter.layoutType==CHECK_TYPE)
        {

        }else if(adapter.layoutType==BOX_TYPE)
        {

        }
    }

    @Override
    public void onClick(View view) {
        // The position comes from the tag set by refresh; it is sent as arg1 with ACTION_CLICK_ROW
        // for the handler's owner to act on.
        int position= (int) view.getTag(R.id.tag_first);

        Message msg =new Message();
        msg.what = MySectionAdapter.ACTION_CLICK_ROW;
        msg.arg1 = position;
        adapter.handler.sendMessage(msg);
    }

    private Bitmap getContactBitmap(Context context, String contactid)
    {
        Bitmap bmp;

        Uri contactUri= Uri. withAppendedPath(ContactsContract.Contacts.CONTENT_URI,  contactid);
        // A FileNotFoundException from ContactUntil swaps in the bundled ic_contact_picture, so a
        // contact without a readable photo still gets a picture.
        try {

            bmp= ContactUntil.getContactBitmapFromURI(context, contactUri);
        } catch (FileNotFoundException e) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture);
        }

        return bmp;
    }

    /**
     * 把图片裁成圆形并加白边
     * @param bitmap 需要修改的图片
     * @return 圆形图片
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap) {

        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The circle fits the shorter side. The output is 8 px larger each way and everything is
        // drawn 4 px in, leaving room for the 3 px white stroke. For example, a 96 x 96 photo
        // gives a 104 x 104 bitmap with a radius-48 circle centred at 52, 52.
        int radius = Math.min(height/2, width/2);
        Bitmap output = Bitmap.createBitmap(width + 8, height + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((width/2)+4, (height/2)+4, radius, p);

        // SRC_IN keeps the photo's pixels only where the filled circle was just drawn, so the
        // circle must be painted first; the paint is then reset to draw the white ring over the
        // edge.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, 4, 4, p);
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);

        c.drawCircle((width/2)+4, (height/2)+4, radius, p);

        return output;
    }

    private void startRotation(ImageView img) {
        RotateAnimation animation = new RotateAnimation(0f, 360f,RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // 设置动画的插入器
        animation.setInterpolator(new LinearInterpolator());
        // 不重复播放
        animation.setRepeatCount(0);
        animation.setDuration(300);
        img.startAnimation(animation);
    }

    private Rotate3dAnimation rotationAnima;
    //3D旋转联系人头像
    private void startRotation(float start,float end)
    {
        // The pivot is the image's centre in pixels, so the view must already be laid out;
        // fillAfter holds the end angle until onAnimationEnd clears it.
        float centerX = imageContact.getWidth() / 2.0f;
        float centerY = imageContact.getHeight() / 2.0f;
        rotationAnima = new Rotate3dAnimation(start, end, centerX, centerY, 0.0f,true);
        rotationAnima.setDuration(150);// 设置动画时间
        rotationAnima.setFillAfter(true);// 设置保持动画结束的状态
        rotationAnima.setInterpolator(new LinearInterpolator());//设置插值器
        //设置动画监听器
        rotationAnima.setAnimationListener(new StartNextRotate());
        imageContact.startAnimation(rotationAnima);
    }

    /**
     * 动画监听类
     */
    private class StartNextRotate implements Animation.AnimationListener
    {
        // 动画结束时换上新图片
        @Override
        public void onAnimationEnd(Animation animation)
        {
            Log.d(TAG, "onAnimationEnd......");
            // The bitmap comes from imageContact's tag, set by the click handler right after the
            // flip started; clearing the animation afterwards drops the held rotation so the new
            // picture shows unrotated.
            Bitmap source= (Bitmap)imageContact.getTag();
            imageContact.setImageBitmap(source);
            imageContact.clearAnimation();//重置已有的所有动画效果
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }
}
