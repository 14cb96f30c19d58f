/*
 * Builds a screen that shows one of two expandable lists of text rows, chosen by the SETTING_ID
 * argument: 0 gives a list of question and answer pairs, and any other value gives a how-to list.
 * onCreate reads the argument and turns the activity's progress indicator on. onCreateView
 * inflates the root layout once and starts a thread whose only job is to post a task to the main
 * looper, so every view is built on the UI thread after the empty layout has been returned. That
 * task places the header image first, because its scaled height becomes the list's top margin,
 * then builds one list and turns the progress indicator off. Both lists are RelativeLayout stacks
 * of SettingCellView rows whose ids and tags count up from 1, each row placed below the previous
 * id; a heading row toggles the hidden row tagged one higher and swaps its own icon. The root
 * layout is kept and reused across view recreation until onDestroy clears it.
 */
package jp.gartador.kagayaapp.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.BitmapScaler;
import util.AppFileStorage;
import util.BitmapLoader;

/**
 * Implements Runnable so that onCreateView can hand the fragment itself to a background Thread;
 * run() then pushes all view work back to the main thread. The fields below are filled in onCreate
 * and read by the build methods and by the inner cell class.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Cast from getActivity() in onCreate. The cells, the header and the click handlers all read
     * scale, density, screen width and the simpleMode and limitedMode flags from it.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Selects the list: 0 builds the question and answer list and any other value builds the
     * how-to list. createItemView also branches on it, and the value 1 gives odd how-to rows their
     * wider label.
     */
    int settingId = 0;
    //画面のルートレイアウト
    RelativeLayout contentLayout;
    //ヘッダ画像の高さ
    int headerHeight = 0;
    boolean dataLoaded = false;
    boolean viewReady = false;

    /**
     * Runs before onCreateView, so settingId, activity and resources are already set when the
     * background thread is started there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentName = "SettingTableFragment";

        //設定IDを取得
        Bundle extras = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a missing SETTING_ID selects the
        // question and answer list. The result of getArguments() is dereferenced directly, so
        // arguments must be supplied.
        settingId = extras.getInt("SETTING_ID");

        //アクティビティの取得
        activity = (RootActivityImpl) getActivity();

        resources  = getActivity().getResources();

       // The indicator stays on until the task posted from run() turns it off. That task turns it
       // off after building, and also when it finds the fragment detached.
       activity.showProgress(true);


    }

    /**
     * Returns the kept layout when one exists, so the header and list are built only once per
     * fragment instance. Otherwise it inflates the root layout, colours it and starts the thread
     * that schedules the build. In either case the returned view may still be empty, because the
     * build runs later on the main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //生成済みのViewがnullでない場合は再利用する。
        if (contentLayout != null) {
            //サイズの設定やイメージの読み込みは最初の一回のみ行う。
            ViewGroup p = (ViewGroup) contentLayout.getParent();
            // A View can have only one parent, and adding a view that still has a parent throws.
            // The kept layout is therefore detached from the container of the previous view before
            // it is returned.
            if (p != null)
                p.removeView(contentLayout);

            return contentLayout;
        }

        // The layout is built when none is kept. The list is built later by the task posted from
        // run(), so the layout returned below is still empty at this point.
        if (contentLayout == null) {

            //作成したViewを張り付けるレイアウトを取得
            contentLayout = ((RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_setting_table, null));

            //背景色の設定
            contentLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));

            //非同期で処理
            Thread thread = new Thread(this);
            //スレッドの実行
            thread.start();
        }

        return contentLayout;
    }

    /**
     * Removing the children and dropping the reference releases the header, title and list
     * together with the fragment. If onCreateView ran again afterwards, it would inflate and build
     * a fresh layout.
     */
    @Override
    public void onDestroy() {

        if (contentLayout != null) {
            //ViewからComponentを除去
            contentLayout.removeAllViews();
            //レイアウトを破棄
            contentLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen, not only the first, so the banner and footer state is
     * applied again each time. The numeric arguments are handed unchanged to the banner view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {

            activity.showBanners();

            // bannerView and tabBar are each checked before use, and the footer is made visible
            // only when the activity has a tab bar.
            if (activity.bannerView != null) {
                activity.bannerView.setCampaignSmallBanner(1);
                activity.bannerView.setCampaignWebBanner(1);
                activity.bannerView.setOmikujiSmallBanner(2);
                activity.bannerView.setOmikujiBackground(2);
            }

            if (activity.tabBar != null) {
                activity.setFooterVisible(true);
            }
        }
    }

    //ヘッダレイアウトに画像を配置する。
    private void addHeaderImage() {

        //ヘッダ画像のファイルインスタンス
        File headerFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                        + "setting/setting_table_header_img.png");

        //ファイルを読み込み、Bitmapを返す
        Bitmap headerImage = BitmapLoader.load(headerFile.getAbsolutePath());

        // A getScale() of exactly 1.0 skips resizing. Otherwise the bitmap is scaled to its size
        // times the factor; for example, a 640 by 200 image at scale 1.5 becomes 960 by 300.
        if (activity.getScale() != 1.0f) {
            //Bitmapをリサイズ
            headerImage = BitmapScaler.scale(
                    headerImage,
                    headerImage.getWidth() * activity.getScale(),
                    headerImage.getHeight() * activity.getScale()
            );
        }

        ImageView headerLayout = new ImageView(getActivity());


        headerLayout.setImageBitmap(headerImage);
        // The ImageView goes into the root layout with no layout rules. headerHeight is then taken
        // from the scaled bitmap, so in the example above the list starts 300 px down. Both
        // builders read headerHeight, so this method must run before them.
        contentLayout.addView(headerLayout);

        //リストの配置位置に使う為ヘッダ画像の高さを保持しておく。
        headerHeight = headerImage.getHeight();
    }

    /**
     * Executed on the thread started in onCreateView. It touches no views itself: it only queues a
     * task on the main looper, because Android views may only be changed from the UI thread. The
     * try covers only creating the Handler and posting; the posted task runs later on the main
     * thread, outside it.
     */
    @Override
    public void run() {
        //例外はcatchで抑制する。

        try {
            //UIスレッドで実行を行う。
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // Runs on the main thread after onCreateView has returned the still empty layout,
                // so the rows appear in a later pass.
                @Override
                public void run() {
                    // When the fragment is detached or has no activity, nothing is built. The
                    // indicator started in onCreate is still switched off, through the activity
                    // reference kept in the field rather than through getActivity().
                    if (isDetached() || getActivity() == null) {
                        // The list has gone before its build, and its loading state with it.
                        activity.showProgress(false);
                        return;
                    }

                    //ヘッダ画像の配置を行う。
                    addHeaderImage();

                    // The header comes first because both builders use headerHeight as the list's
                    // top margin.
                    if (settingId == 0) {
                        //よくある質問
                        //リストを配置
                        buildFaqList();

                    } else {
                        //使い方の配置
                        buildHowtoList();
                    }

                    //リスト作成終了後にプログレスを非表示とする。
                    activity.showProgress(false);

                }
            });

        } catch (Exception e) {}
    }


    //よくある質問リストの作成
    private void buildFaqList() {

        //ScrollView内を取得
        ScrollView scrollV =(ScrollView) contentLayout.findViewById(R.id.scrollView1);
        // Both builders expect the inflated layout to hold scrollView1 with setting_table_frame
        // inside it. The rows go into that frame, while the title label is added to the root
        // layout.
        FrameLayout content_frame = (FrameLayout)scrollV.findViewById(R.id.setting_table_frame);

        //座標などの調整はpxで行う。
        float magDpi = activity.density * activity.getScale();

        String titleStr =resources.getString(R.string.setting_table_faq);
        TextView labelTitle = new TextView(getActivity());
        labelTitle.setTextColor(Color.parseColor("#41413f"));
        // setTextSize(float) takes scaled pixels, so only the app scale is applied here and the
        // density step is left to the platform.
        labelTitle.setTextSize(15.0f * activity.getScale());
        labelTitle.setTypeface(null, Typeface.BOLD);
        labelTitle.setText(titleStr);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // magDpi turns design units into pixels. With density 2.0 and scale 1.5 it is 3.0, which
        // gives a 75 px top margin and a 66 px left margin here.
        layoutParams1.topMargin = (int) (25.0f * magDpi);
        layoutParams1.leftMargin = (int) (22.0f * magDpi);
        labelTitle.setLayoutParams(layoutParams1);
        contentLayout.addView(labelTitle);

        //リスト設定
        int resourceId =0;
        RelativeLayout listLayout;
        listLayout = new RelativeLayout(getActivity());
        String itemName = "";

        RelativeLayout.LayoutParams rparam;

        // Eighteen rows make nine heading and answer pairs. simpleMode keeps only the first pair,
        // so only cases 0 and 1 below are reached.
        int addCntMax = 18;
        //simpleModeの場合は1項目(質問と回答)のみ
        if (activity.simpleMode)
            addCntMax = 2;

        //カウンター
        for (int i = 0; i< addCntMax; i++) {
            // Row i gets id and tag i+1. The next row's BELOW rule refers to the id, and the click
            // handlers search for the tag with findViewWithTag, which compares by equals, so the
            // boxed Integer values match.
            SettingCellView itemview = new SettingCellView(getActivity());
            resourceId = i+1;
            itemview.setId(resourceId);
            itemview.setTag(resourceId);

            rparam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            //1個目以降は上のCellに対しての配置指定
            if (i > 0) {
                // Row i is placed below id i, which is the id the previous iteration gave to row
                // i-1. For example, the third row, i = 2 with id 3, sits below id 2.
                rparam.addRule(RelativeLayout.BELOW, i);
            }
            itemview.setLayoutParams(rparam);

            //Cell表示内容設定
            switch (i) {
                case 0:
                    // Each case prefers the string resource and falls back to the literal only
                    // when resources is null. Even cases are headings, and odd cases are the text
                    // those headings reveal.
                    itemName = resources != null ?
                            resources.getString(R.string.faq_spec_title) : "推奨環境を教えて下さい。";
                    break;
                case 1:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_spec_text) : "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";
                    break;
                case 2:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_kind_title) : "クーポンの種類を教えて下さい。";
                    break;
                case 3:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_kind_text) : "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
                    break;
                case 4:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_used_title) : "クーポンの使い方を教えて下さい。";
                    break;
                case 5:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_used_text) : "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
                    break;
                case 6:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_reversion_title) : "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
                    break;
                case 7:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_coupon_reversion_text) : "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
                    break;
                case 8:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_stamp_get_title) : "スタンプはどうやってもらえるのですか？";
                    break;
                case 9:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_stamp_get_text) : "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
                    break;
                case 10:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_stamp_complete_title) : "スタンプが貯まるとどうなるのですか？";
                    break;
                case 11:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_stamp_complete_text) : "お得なクーポンをプレゼント致します。";
                    break;
                case 12:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_history_title) : "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
                    break;
                case 13:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_history_text) : "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
                    break;
                case 14:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_reserve_title) : "次回来店予定を登録するとどうなるのですか？";
                    break;
                case 15:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_reserve_text) : "予約日の前日に、プッシュ通知にてお知らせ致します。";
                    break;
                case 16:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_introduce_title) : "お友達にどうやって紹介するのですか？";
                    break;
                case 17:
                    itemName = resources != null ?
                            resources.getString(R.string.faq_introduce_text) : "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
                    break;

                default:
                    itemName = "";
                    break;
            }
            //表示内容、画像の読み込み
            FrameLayout listView = itemview.createItemView(i, itemName);
            // createItemView returns the cell itself, so the row added to listLayout is itemview,
            // the same object that receives the id, tag, visibility and listener.
            listLayout.addView(listView);

            //回答のセルは非表示にし、質問のセルには回答の表示を切り替えるイベントを付ける。
            if (i % 2 != 0) {
                // Odd rows start hidden, and only a click on the heading just before them shows
                // them.
                itemview.setVisibility(View.GONE);
            } else {
                //クリック動作追加
                switch (resourceId) {
                    // Each case wires heading id n to the row tagged n+1; the nine handlers differ
                    // only in that tag. In simpleMode only case 1 is reached.
                    case 1: {
                        // The handler reads the answer row's current visibility instead of keeping
                        // its own flag, so the heading icon follows the row: opening loads the
                        // down icon, and closing loads the up icon again.
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(2);
                                // The lookup runs in listLayout, captured from the enclosing
                                // method. If the tagged row is not found, the click changes
                                // nothing.
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {
                                    //表示に変更
                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {
                                    //非表示に変更
                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 3: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(4);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 5: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(6);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 7: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(8);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 9: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(10);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 11: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(12);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 13: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(14);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 15: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(16);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                    case 17: {
                        itemview.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                SettingCellView cell = (SettingCellView) v;
                                //リストをViewから探し出す
                                SettingCellView item_cell =
                                        (SettingCellView) listLayout.findViewWithTag(18);
                                if (item_cell == null) return;

                                //現在の状態からクリック後の状態を決める。
                                boolean visible = (item_cell.getVisibility() == View.GONE);
                                if (visible) {

                                    cell.updateIcon(false);
                                    item_cell.setVisibility(View.VISIBLE);
                                } else {

                                    cell.updateIcon(true);
                                    item_cell.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;
                    }
                }


            }
        }

        //フレーム内に作成したレイアウトをはりつける
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        //ヘッダ画像の高さだけ下げる。
        rlp.topMargin = headerHeight;
        //下部の余白
        rlp.bottomMargin = (int)(150.0f * magDpi);

        // The list frame fills its parent, is pushed down by the header height and keeps 150
        // design units of space below, for example 450 px at magDpi 3.0.
        listLayout.setLayoutParams(rlp);
        // The black background sits behind the rows. Every row paints its own background, either a
        // cell image or white.
        listLayout.setBackgroundColor(Color.BLACK);

        //スクロールを設置しているレイアウトにリストを貼り付け
        content_frame.addView(listLayout);

    }

    //使い方リストの作成
    private void buildHowtoList() {

        //ScrollView内を取得
        ScrollView scrollV = (ScrollView) contentLayout.findViewById(R.id.scrollView1);
        // Uses the same container lookup, pixel factor and title margins as the question and
        // answer builder.
        FrameLayout content_frame = (FrameLayout) scrollV.findViewById(R.id.setting_table_frame);

        //座標などの調整はpxで行う。
        float magDpi = activity.density * activity.getScale();

        String titleStr = resources.getString(R.string.setting_table_howto);
        TextView labelTitle = new TextView(getActivity());
        labelTitle.setTextColor(Color.parseColor("#41413f"));
        labelTitle.setTextSize(15.0f * activity.getScale());
        labelTitle.setTypeface(null, Typeface.BOLD);
        labelTitle.setText(titleStr);
        // Unlike the other builder, the title here is only as wide as its text.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams1.topMargin = (int) (25.0f * magDpi);
        layoutParams1.leftMargin = (int) (22.0f * magDpi);
        labelTitle.setLayoutParams(layoutParams1);
        contentLayout.addView(labelTitle);

        //リスト設定
        RelativeLayout listLayout = new RelativeLayout(getActivity());

        // simpleMode shows five heading and text pairs from its own string set, 10 rows in all.
        // Otherwise there are 17 slots, and limitedMode skips some of them.
        int addCntMax = activity.simpleMode ? 10 : 17;
        //追加したセルのID(スキップした項目では進めない)
        int resourceId = 1;

        for (int i = 0; i < addCntMax; i++) {
            SettingCellView itemview = new SettingCellView(getActivity());
            // resourceId, unlike i, grows only at the end of an iteration, so a slot skipped with
            // continue takes no id and the ids of added rows stay contiguous from 1. In
            // limitedMode, for example, slots 0 to 5 get ids 1 to 6, slots 6 to 12 are skipped,
            // slots 13 and 14 get ids 7 and 8, and slots 15 and 16 are skipped.
            itemview.setId(resourceId);
            itemview.setTag(resourceId);

            RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            //1個目以降は上のCellに対しての配置指定
            if (i > 0) {
                // resourceId - 1 is the id of the last row actually added, which keeps the chain
                // unbroken across skipped slots. Testing i > 0 is enough because slots 0 and 1 are
                // never skipped.
                rparam.addRule(RelativeLayout.BELOW, resourceId - 1);
            }
            itemview.setLayoutParams(rparam);

            //回答などの初期非表示のセルか
            boolean isAnswer = false;
            //詳細画面へ移動するセルか
            boolean isDetail = false;
            String itemName;

            //Cell表示内容設定
            if (activity.simpleMode) {
                // The simpleMode set has no skips and no detail rows; every odd slot is a hidden
                // text row.
                switch (i) {
                    case 0:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_add_member_title) : "クーポン";
                        break;
                    case 1:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_add_member_text) : "お店で使えるお得なクーポンが配信されます。";
                        break;
                    case 2:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_news_title) : "ニュース";
                        break;
                    case 3:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_news_text_zuttoride) : "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
                        break;
                    case 4:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_request_load_service_title_zuttoride) : "メニュー";
                        break;
                    case 5:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_request_load_service_text_zuttoride) : "お店の商品やサービスなどを確認出来ます。";
                        break;
                    case 6:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_stamp_title) : "";
                        break;
                    case 7:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_stamp_text_zuttoride) : "";
                        break;
                    case 8:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_setting_title) : "";
                        break;
                    case 9:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_setting_text_zuttoride) : "";
                        break;
                    default:
                        itemName = "";
                        break;
                }
            } else {
                // In the full list the heading at slot 6 is followed by two rows, slots 7 and 8,
                // that are both answers and details. They start hidden like answers, but clicking
                // them opens another screen instead of toggling.
                switch (i) {
                    case 0:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_coupon_title) : "クーポン";
                        break;
                    case 1:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_coupon_text) : "お店で使えるお得なクーポンが配信されます。";
                        break;
                    case 2:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_news_title) : "ニュース";
                        break;
                    case 3:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_news_text) : "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
                        break;
                    case 4:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_menu_title) : "メニュー";
                        break;
                    case 5:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_menu_text) : "お店の商品やサービスなどを確認出来ます。";
                        break;
                    case 6:
                        // In limitedMode, slots 6 to 12 and slots 15 and 16 leave the loop through
                        // continue before any row is added. Only the pairs at slots 0 to 5 and 13
                        // to 14 remain, 8 rows in all.
                        if (activity.limitedMode) continue;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_history_title) : "来店履歴";
                        break;
                    case 7:
                        if (activity.limitedMode) continue;
                        isAnswer = true;
                        isDetail = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_history_reserve_text) : "次回来店予定とは";
                        break;
                    case 8:
                        if (activity.limitedMode) continue;
                        isAnswer = true;
                        isDetail = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_history_timeline_text) : "タイムラインとは";
                        break;
                    case 9:
                        if (activity.limitedMode) continue;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_introduce_title) : "お友達に紹介";
                        break;
                    case 10:
                        if (activity.limitedMode) continue;
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_introduce_text) : "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
                        break;
                    case 11:
                        if (activity.limitedMode) continue;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_stamp_title) : "スタンプ";
                        break;
                    case 12:
                        if (activity.limitedMode) continue;
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_stamp_text) : "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
                        break;
                    case 13:
                        itemName = resources != null ?
                                resources.getString(R.string.howto_setting_title) : "設定";
                        break;
                    case 14:
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_setting_text) : "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
                        break;
                    case 15:
                        if (activity.limitedMode) continue;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_access_title) : "アクセス";
                        break;
                    case 16:
                        if (activity.limitedMode) continue;
                        isAnswer = true;
                        itemName = resources != null ?
                                resources.getString(R.string.howto_access_text) : "店舗の住所や電話番号などの店舗情報を確認出来ます。";
                        break;
                    default:
                        itemName = null;
                        break;
                }
            }

            //表示内容、画像の読み込み
            listLayout.addView(itemview.createRow(isAnswer, itemName, isDetail));

            // Every row with isAnswer starts hidden, including the two detail rows. Only plain
            // headings get the toggle handler; the click handler for a detail row is set in the
            // block further down.
            if (isAnswer) {
                itemview.setVisibility(View.GONE);
            } else if (!isDetail) {
                //見出しのセルは次のセルの表示を切り替える
                final int cellId = resourceId;
                // cellId captures this row's id when the handler is created, because resourceId
                // keeps changing as the loop continues. The row to toggle is the one tagged one
                // higher, which is the next row added, since ids are contiguous and pairs are
                // skipped together.
                itemview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SettingCellView cell = (SettingCellView) v;
                        //リストをViewから探し出す
                        SettingCellView item_cell =
                                (SettingCellView) listLayout.findViewWithTag(cellId + 1);
                        if (item_cell == null) return;

                        //現在の状態からクリック後の状態を決める。
                        if (item_cell.getVisibility() == View.GONE) {
                            cell.updateIcon(false);
                            item_cell.setVisibility(View.VISIBLE);
                        } else {
                            cell.updateIcon(true);
                            item_cell.setVisibility(View.GONE);
                        }

                        //来店履歴の見出しは2つ目の詳細セルも合わせて切り替える
                        if (cellId == 7 && !activity.limitedMode && !activity.simpleMode) {
                            // Only in the full list is id 7 the heading of the two detail rows,
                            // ids 8 and 9; in limitedMode id 7 belongs to a different heading,
                            // hence the mode checks. The second row is flipped on its own state,
                            // so the two rows stay in step because both start GONE and are only
                            // changed here together.
                            SettingCellView second_cell =
                                    (SettingCellView) listLayout.findViewWithTag(cellId + 2);
                            if (second_cell.getVisibility() == View.GONE) {
                                second_cell.setVisibility(View.VISIBLE);
                            } else {
                                second_cell.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

            //詳細セルは設定詳細画面へ移動する
            if (isDetail && !activity.limitedMode) {
                // Detail rows are produced only in the full list, so the limitedMode test does not
                // change which rows get this handler.
                final int cellId = resourceId;
                itemview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // Id 8, the first detail row, sends SETTING_ID 0, and id 9 sends 1. The id
                        // test holds because neither of the modes that shift ids produces detail
                        // rows. The move itself is left to fragmentListener under the key
                        // move_setting_detail.
                        bundle.putInt("SETTING_ID", cellId == 8 ? 0 : 1);
                        fragmentListener.onMove(fragmentName, "move_setting_detail", bundle);
                    }
                });
            }
            // Reached only for rows that were added, because skipped slots leave the iteration
            // through continue before this line.
            resourceId++;
        }

        //フレーム内に作成したレイアウトをはりつける
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        //ヘッダ画像の高さだけ下げる。
        rlp.topMargin = headerHeight;
        //下部の余白
        rlp.bottomMargin = (int) (150.0f * magDpi);

        listLayout.setLayoutParams(rlp);
        listLayout.setBackgroundColor(Color.BLACK);

        //スクロールを設置しているレイアウトにリストを貼り付け
        content_frame.addView(listLayout);
    }

    /**
     * A row of either list: a FrameLayout holding a label, an optional answer mark and an icon. As
     * an inner class it reads activity and settingId from the enclosing fragment, so its layout
     * depends on which list is being built. createItemView must run before updateIcon, because
     * only createItemView creates iconView.
     */
    private class SettingCellView extends FrameLayout {

        /**
         * Created anew by every createItemView call. On hidden text rows it is created but never
         * attached; on headings, updateIcon swaps its bitmap when the heading is clicked.
         */
        ImageView iconView;

        public SettingCellView(Context context) {
            super(context);
        }

        /**
         * Loads the icon from its file on every call. true gives the up icon, which createItemView
         * also sets at first, for a closed heading; false gives the down icon for an open one.
         * Scaling follows the same getScale() rule as the header.
         */
        private void updateIcon(boolean closeFlag) {
            Bitmap menuIconImage;
            if (closeFlag) {
                //閉じた状態のアイコン
                File iconFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                        + "setting/setting_faq_icon_up.png");
                menuIconImage = BitmapLoader.load(iconFile.getAbsolutePath());
            } else {
                //開いた状態のアイコン
                File iconFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                        + "setting/setting_faq_icon_down.png");
                menuIconImage = BitmapLoader.load(iconFile.getAbsolutePath());
            }
            //アイコン画像のリサイズ
            if (activity.getScale() != 1.0f) {
                menuIconImage = BitmapScaler.scale(
                        menuIconImage,
                        menuIconImage.getWidth() * activity.getScale(),
                        menuIconImage.getHeight() * activity.getScale()
                );
            }

            // 画像のセット
            iconView.setImageBitmap(menuIconImage);
            iconView.invalidate();
        }

        //リストのインスタンスの生成
        private  FrameLayout createItemView(int listcnt, String displayItemName) {

            float magDpi = activity.density * activity.getScale();
            // space becomes the label's top and bottom margin, which sets the row height around
            // the text, for example 60 px on each side at magDpi 3.0.
            int space = (int) (20.0f * magDpi);  //余白

            // The answer mark is drawn only for odd indexes in the question and answer list. The
            // how-to list calls this with settingId other than 0, so its rows never get the mark.
            if (settingId == 0 && listcnt % 2 != 0) {
                //回答マークの画像を配置
                File qa_mark_file = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                        + "setting/setting_faq_icon_a.png");
                //ビットマップを取得
                Bitmap qa_mark_bitmap = BitmapLoader.load(qa_mark_file.getAbsolutePath());
                if (activity.getScale() != 1.0f) {
                    //Bitmapをリサイズ
                    qa_mark_bitmap = BitmapScaler.scale(
                            qa_mark_bitmap,
                            qa_mark_bitmap.getWidth() * activity.getScale(),
                            qa_mark_bitmap.getHeight() * activity.getScale()
                    );
                }

                //アイコンimageviewの設定
                ImageView qaMarkImageView = new ImageView(getActivity());
                // CENTER draws the bitmap unscaled in the middle of the view, and the view is
                // sized exactly to the bitmap, so the mark keeps the size produced by the scaling
                // step above.
                qaMarkImageView.setScaleType(ImageView.ScaleType.CENTER);

                // 画像のセット
                qaMarkImageView.setImageBitmap(qa_mark_bitmap);

                //アイコンimageviewのサイズの設定
                FrameLayout.LayoutParams fparam1 = new FrameLayout.LayoutParams(
                        qa_mark_bitmap.getWidth(),
                        qa_mark_bitmap.getHeight()
                );
                // Places the mark 35 and 20 design units from the row's left and top edges, for
                // example 105 and 60 px at magDpi 3.0.
                fparam1.leftMargin = (int) (35.0f * magDpi);
                fparam1.topMargin = (int) (20.0f * magDpi);

                qaMarkImageView.setLayoutParams(fparam1);

                this.addView(qaMarkImageView);

            }


            TextView labelText = new TextView(getActivity());
            labelText.setTextSize(14.0f * activity.getScale());
            labelText.setTypeface(null, Typeface.BOLD);
            // Adds 1.2 px per line on top of a multiplier of 1.2 applied to the normal line
            // height.
            labelText.setLineSpacing(1.2f, 1.2f);
            labelText.setTextColor(Color.parseColor("#5b5b5a"));
            labelText.setText(displayItemName);

            FrameLayout.LayoutParams labelLayout;

          // The label width is a fraction of getScreenWidth(), and the left margin is in design
          // units. Answers in the question list get 73 percent and 90 units, leaving room for the
          // mark. Odd indexes when settingId is 1 get 85 percent and 50 units; these are how-to
          // text and detail rows, because createRow passes 1 or 21. Every other row, including all
          // headings, gets 83 percent and 30 units; on a 1080 px screen that is 896 px.
          if (settingId == 0 && listcnt % 2 != 0) {
                labelLayout = new FrameLayout.LayoutParams(
                        (int) (activity.getScreenWidth() * 0.73),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                labelLayout.leftMargin = (int) (90.0f * magDpi);
            } else {
                if (settingId == 1 && listcnt % 2 != 0) {
                    FrameLayout.LayoutParams labelLayoutSub = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() * 0.73),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    labelLayout = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() * 0.85),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    labelLayout.leftMargin = (int) (50.0f * magDpi);
                } else {
                    labelLayout = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() * 0.83),
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    labelLayout.leftMargin = (int) (30.0f * magDpi);
                }
          }
          // CENTER_VERTICAL centres the label in the row, and with equal top and bottom margins
          // the row height follows the wrapped text.
          labelLayout.gravity = Gravity.CENTER_VERTICAL;
          labelLayout.topMargin = space;
          labelLayout.bottomMargin = space;

          this.addView(labelText, labelLayout);

          //開閉アイコンの画像を取得
          File faqImageFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                  + "setting/setting_faq_icon_up.png");
          //ビットマップ取得
          Bitmap faqImage = BitmapLoader.load(faqImageFile.getAbsolutePath());
          if (activity.getScale() != 1.0f) {
              //Bitmapをリサイズ
              faqImage = BitmapScaler.scale(
                      faqImage,
                      faqImage.getWidth() * activity.getScale(),
                      faqImage.getHeight() * activity.getScale()
              );
          }
          //アイコンのレイアウトの設定
          iconView = new ImageView(getActivity());
          // Every row first gets the up icon, matching its closed state. Detail rows replace it
          // with an arrow below.
          iconView.setScaleType(ImageView.ScaleType.CENTER);
          iconView.setImageBitmap(faqImage);
          //よくある質問のセルか使い方の詳細項目かを判断
          if (listcnt == 21) {
              //◇セルの背景画像配置
              //History Menuセルのレイアウトの設定
              Bitmap cellImage;
              //元サイズを取得
              File cellImageFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                      + "setting/setting_table_history_cell.png");
              //ビットマップを取得
              cellImage = BitmapLoader.load(cellImageFile.getAbsolutePath());
              // Index 21 comes only from createRow, for detail rows. They get the history cell
              // image as background and a right-aligned arrow, which never changes afterwards
              // because detail rows have no toggle handler.
              setBackground(new BitmapDrawable(getResources(), cellImage));

              File arrowImageFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                      + "setting/setting_howto_arrow.png");
              Bitmap arrowImage = BitmapLoader.load(arrowImageFile.getAbsolutePath());
              if (activity.getScale() != 1.0f) {
                  //Bitmapをリサイズ
                  arrowImage = BitmapScaler.scale(
                          arrowImage,
                          arrowImage.getWidth() * activity.getScale(),
                          arrowImage.getHeight() * activity.getScale()
                  );
              }
              //矢印画像をセット
              iconView.setImageBitmap(arrowImage);
              FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                      ViewGroup.LayoutParams.WRAP_CONTENT,
                      ViewGroup.LayoutParams.WRAP_CONTENT
              );
              params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

              params.rightMargin = (int) (25.0f * magDpi);
              this.addView(iconView, params);
          } else {
              // Any other odd index is a text row: it gets a white background and a different text
              // colour, then returns early, so iconView is never attached.
              if (listcnt % 2 != 0) {
                  //回答のセルは白背景でアイコンを付けない
                  setBackgroundColor(Color.WHITE);
                  labelText.setTextColor(Color.parseColor("#c86b67"));
                  return this;
              } else {
                  // 質問用セルの背景用画像ファイル
                  File cellImageRootFile = new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()
                          + "setting/setting_table_question_cell.png");
                  //ビットマップ取得
                  Bitmap cellImageRootBitmap = BitmapLoader.load(cellImageRootFile.getAbsolutePath());
                  // Even indexes are headings and use the question cell image as background.
                  setBackground(new BitmapDrawable(getResources(), cellImageRootBitmap));
              }
              //アイコンのレイアウトの設定
              FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                      ViewGroup.LayoutParams.WRAP_CONTENT,
                      ViewGroup.LayoutParams.WRAP_CONTENT
              );
              // The icon sits at the right edge, centred vertically, 25 design units in, for
              // example 75 px at magDpi 3.0. The arrow of detail rows uses the same placement.
              params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

              params.rightMargin = (int) (25.0f * magDpi);
              this.addView(iconView, params);
          }

          // Every path returns the cell itself, which the builders then add to listLayout.
          return this;
        }

        /**
         * Maps how-to row kinds onto createItemView's index rules. Detail rows get 21 for the
         * arrow layout, other hidden rows get 1 so they take the odd-index text style, and
         * headings get 0 for the even-index heading style. The detail check comes first, so a row
         * that is both hidden and a detail gets 21. The parameter isQ receives the caller's
         * isAnswer flag.
         */
        private  FrameLayout createRow(boolean isQ, String text, boolean isHowToDetail) {
            int listIndex = 0;

            if (isHowToDetail) {
                listIndex = 21;
            } else {
                if (isQ) {
                    listIndex = 1;
                }
            }
            return createItemView(listIndex, text);
        }
    }
}
