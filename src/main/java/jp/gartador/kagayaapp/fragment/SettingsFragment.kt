/*
 * Shows the app's settings screen as one RecyclerView whose rows come from index arithmetic, not
 * from a backing list. buildRows walks every possible row in display order. It gives each present
 * row the next position and marks absent ones -1. The inner adapter compares each position against
 * those index fields to pick a cell type, bind its text and decide whether the row is tappable.
 * onCreateView must create the adapter before the first buildRows call, because buildRows notifies
 * it; the click listener then sends each tapped position to a screen or action through
 * fragmentListener. A view model reports whether the user is a customer, and each success state
 * rebuilds the rows, since that flag hides the login rows and changes the account text.
 */
package jp.gartador.kagayaapp.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import helper.RowTextFormatter
import jp.gartador.kagayaapp.R
import jp.gartador.kagayaapp.RootActivityImpl
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment
import jp.gartador.kagayaapp.common.method.BitmapScaler
import jp.gartador.kagayaapp.fragment.ui.cells.CellType
import jp.gartador.kagayaapp.fragment.ui.cells.HeaderCell
import jp.gartador.kagayaapp.fragment.ui.cells.SectionCell
import jp.gartador.kagayaapp.fragment.ui.cells.TextArrowCell
import jp.gartador.kagayaapp.fragment.ui.cells.TextCheckCell
import jp.gartador.kagayaapp.fragment.ui.cells.TextValueCell
import jp.gartador.kagayaapp.fragment.ui.components.ComponentLayouts
import jp.gartador.kagayaapp.fragment.ui.components.SettingsListView
import jp.gartador.kagayaapp.omiseapp.viewmodel.SettingsUiState
import jp.gartador.kagayaapp.omiseapp.viewmodel.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * The position fields below are shared by buildRows, the adapter and the click listener, and each
 * holds only until the next buildRows call reassigns it.
 */
class SettingsFragment : AbstractCommonFragment() {

    // UI
    private lateinit var fragmentView: View
    /**
     * Created in onCreateView and added to fragmentView, a FrameLayout, filling its full width and
     * height.
     */
    private lateinit var listView: SettingsListView
    /**
     * Must be assigned before buildRows runs, since buildRows calls notifyDataSetChanged on it and
     * reading an unset lateinit property throws.
     */
    private lateinit var listAdapter: SettingsAdapter

    /**
     * Scoped to this fragment through ViewModelProvider, so it outlives the view and is reused
     * when onCreateView runs again; it is null only before the first onCreateView.
     */
    private var mSettingsViewModel: SettingsViewModel? = null

    // Value
    private var rowCount = 0
    /**
     * Set from the view model's success state; while true, buildRows leaves out the login rows and
     * the account row shows the customer text.
     */
    private var isCustomer: Boolean
    /**
     * Host activity, cast in onCreateView; onResume and the state collector both depend on that
     * cast having happened first.
     */
    private lateinit var rootActivity: RootActivityImpl
    /**
     * Row positions filled by buildRows. A value of -1 marks an absent row; adapter positions
     * start at 0, so an equality test against a -1 index never matches a real row.
     */
    private var favoriteSectionIndex: Int = 0
    private var favoriteHeaderIndex: Int = 0
    /**
     * Present whenever the favorites block is, with or without shops; -1 only when favorites and
     * the shop list are both off.
     */
    private var shopRegisterIndex: Int = 0
    /**
     * First position of the half-open range of favorite shop rows, or -1 when there are none.
     */
    private var shopStartIndex: Int = 0
    private var shopEndIndex: Int = 0
    private var accountSectionIndex: Int = 0
    private var registrationHeaderIndex: Int = 0
    private var accountChangeIndex: Int = 0
    private var transferSettingIndex: Int = 0
    private var restoreDataIndex: Int = 0
    private var loginSectionIndex: Int = 0
    private var loginItemIndex: Int = 0
    /**
     * Set only when login rows exist and members login is off; otherwise -1.
     */
    private var registerIndex: Int = 0
    private var notificationSectionIndex: Int = 0
    private var notificationHeaderIndex: Int = 0
    private var newsCheckIndex: Int = 0
    private var supportSectionIndex: Int = 0
    private var supportHeaderIndex: Int = 0
    private var faqIndex: Int = 0
    private var howToIndex: Int = 0
    private var tellFriendIndex: Int = 0
    private var contactIndex: Int = 0
    private var aboutSectionIndex: Int = 0
    private var appInfoHeaderIndex: Int = 0
    private var appVersionIndex: Int = 0
    private var licenseIndex: Int = 0
    private var termsIndex: Int = 0
    private var privacyIndex: Int = 0
    /**
     * These four closing positions carry no text and render only as section cells.
     */
    private var legalSectionIndex: Int = 0
    private var policySectionIndex: Int = 0
    private var helpSectionIndex: Int = 0
    private var endSectionIndex: Int = 0

    /**
     * Starts false, so the first buildRows in onCreateView includes the login rows whenever the
     * resource allows them; a later success state may remove them.
     */
    init {
        isCustomer = false
    }

    /**
     * Assigns positions by counting up from 0 in display order, so each present row is one more
     * than the row before it and rowCount ends as the total. Worked case: favorites off, login on
     * and members login off gives the account section 0, its header 1, the account rows 2 to 4,
     * the login section 5, the login item 6, register 7, notification rows 8 to 10, support rows
     * 11 to 16, app info rows 17 to 22 and the closing sections 23 to 26, so rowCount is 27.
     */
    private fun buildRows() {
        var row = 0

        // The favorites block is present when either config flag is set, and Kotlin's or on
        // Booleans evaluates both calls. With no shops the block takes three rows: the section,
        // the header and the register row.
        if (RootActivityImpl.appConfig.isFavoriteEnabled() or RootActivityImpl.appConfig.isShopListEnabled()) {
            // お気に入りショップ
            favoriteSectionIndex = row++

            // ヘッダー要素
            favoriteHeaderIndex = row++

            // 登録済みショップがなければショップ登録要素１つのみ
            if (RootActivityImpl.favoriteMaster.getFavoriteShopIds() == null || RootActivityImpl.favoriteMaster.getFavoriteShopIds().size == 0) {
                // With no shops, both range bounds are -1, so the test "position < shopEndIndex"
                // is false for every position and no row is treated as a shop.
                shopRegisterIndex = row++
                shopStartIndex = -1
                shopEndIndex = -1
            } else {
                // ショップ登録要素
                shopRegisterIndex = row++

                // 登録済みショップのお店データ
                val shopCount = RootActivityImpl.favoriteMaster.getFavoriteShopIds().size
                // Shop rows fill the half-open range from shopStartIndex up to, but not including,
                // shopEndIndex. For example, with 3 shops the section is 0, the header is 1, the
                // register row is 2, and the shops are 3, 4 and 5. That makes shopStartIndex 3 and
                // shopEndIndex 6, and the user section then starts at 6.
                shopStartIndex = row
                // Skips past all shop rows at once, one position per shop.
                row += shopCount
                shopEndIndex = row
            }
        } else {
            // お気に入りショップ設定がなければスキップ
            favoriteSectionIndex = -1
            favoriteHeaderIndex = -1
            shopRegisterIndex = -1
            shopStartIndex = -1
            shopEndIndex = -1
        }

        // ユーザ情報
        accountSectionIndex = row++

        // 登録情報
        registrationHeaderIndex = row++

        // アカウント情報変更
        accountChangeIndex = row++

        // 動作環境引継情報
        transferSettingIndex = row++

        // レスキュー
        restoreDataIndex = row++

        val useLogin = (getString(R.string.use_account_login).toInt() == 1) and !isCustomer

        // ログイン機能
        if (useLogin) {
            // ログイン要素セクション
            loginSectionIndex = row++

            // ログイン登録
            loginItemIndex = row++

            if (!RootActivityImpl.appConfig.isMembersLogin) {
                // The register row follows the login item only when members login is off.
                registerIndex = row++
            } else {
                registerIndex = -1
            }
        } else {
            // Login rows are left out when the use_account_login string is not 1 or isCustomer is
            // true; that string must hold an integer, because toInt throws NumberFormatException
            // otherwise.
            loginSectionIndex = -1
            loginItemIndex = -1
            registerIndex = -1
        }

        // 通知設定
        notificationSectionIndex = row++

        // ヘッダー要素
        notificationHeaderIndex = row++

        // お知らせ受信
        newsCheckIndex = row++

        // サポート
        supportSectionIndex = row++

        // ヘッダー要素
        supportHeaderIndex = row++

        // よくあるご質問
        faqIndex = row++

        // アプリの使い方
        howToIndex = row++

        // 紹介メール
        tellFriendIndex = row++

        // お問い合わせ
        contactIndex = row++

        // アプリ情報
        aboutSectionIndex = row++

        // ヘッダー要素
        appInfoHeaderIndex = row++

        // アプリバージョン
        appVersionIndex = row++

        // ライセンス情報
        licenseIndex = row++

        // 利用規約
        termsIndex = row++

        // プライバシーポリシー
        privacyIndex = row++

        legalSectionIndex = row++

        policySectionIndex = row++

        helpSectionIndex = row++

        endSectionIndex = row++
        rowCount = row

        // Forces a full rebind, because any row may have moved; the adapter reads the new indices
        // directly.
        listAdapter.notifyDataSetChanged()
    }

    /**
     * An inner class, so it reads the fragment's index fields and getString directly; a change
     * made by buildRows shows on the next bind.
     */
    inner class SettingsAdapter(private val context: Context) :
        SettingsListView.SelectableAdapter() {
        override fun getItemCount(): Int {
            // Zero until buildRows first runs, so the list stays empty until then.
            return rowCount
        }

        /**
         * クリックし易さを制御
         */
        override fun isEnabled(viewHolder: RecyclerView.ViewHolder?): Boolean {
            // A missing holder counts as not tappable.
            if (viewHolder == null) {
                return false
            }
            // Uses the holder's position within this adapter. Headers, sections, shop rows and the
            // version row are not in this list, so they never report enabled.
            val position = viewHolder.bindingAdapterPosition
            return position == shopRegisterIndex
                    || position == accountChangeIndex
                    || position == transferSettingIndex
                    || position == restoreDataIndex
                    || position == loginItemIndex
                    || position == registerIndex
                    || position == newsCheckIndex
                    || position == faqIndex
                    || position == howToIndex
                    || position == tellFriendIndex
                    || position == contactIndex
                    || position == licenseIndex
                    || position == termsIndex
                    || position == privacyIndex
        }

        /**
         * Viewのタイプを[CellType]で指定
         */
        override fun getItemViewType(position: Int): Int {
            val type: CellType

            // Tests run in this order and the first match wins: headers, then the version row and
            // the shop range, then arrow rows, then the news toggle, then sections. Shop range
            // example: with shopStartIndex 3 and shopEndIndex 6, positions 3, 4 and 5 pass both
            // bounds; with both at -1, the upper bound rejects every position.
            type = if ((position == favoriteHeaderIndex)
                || (position == registrationHeaderIndex)
                || (position == notificationHeaderIndex)
                || (position == supportHeaderIndex)
                || (position == appInfoHeaderIndex)
            ) {
                // ヘッダー要素
                CellType.HEADER_CELL
            } else if ((position == appVersionIndex)
                || (position < shopEndIndex) and (shopStartIndex <= position)
            ) {
                // アプリバージョン/登録済みショップのお店データ
                CellType.TEXT_VALUE_CELL
            } else if ((position == shopRegisterIndex) // ショップ登録要素
                || (position == accountChangeIndex) // アカウント情報変更
                || (position == transferSettingIndex) // 動作環境引継情報
                || (position == restoreDataIndex) // レスキュー
                || (position == loginItemIndex) // ログイン登録
                || (position == registerIndex)
                || (position == faqIndex) // よくあるご質問
                || (position == howToIndex) // アプリの使い方
                || (position == tellFriendIndex) //紹介メール
                || (position == contactIndex) // お問い合わせ
                || (position == licenseIndex) // ライセンス情報
                || (position == termsIndex) // 利用規約
                || (position == privacyIndex) // プライバシーポリシー
            ) {
                // TextArrowCellType
                CellType.TEXT_ARROW_CELL
            } else if (position == newsCheckIndex) { // お知らせ受信
                // The news row is the only check cell.
                CellType.TEXT_CHECK_CELL
            } else if ((position == favoriteSectionIndex) // お気に入りショップ
                || (position == accountSectionIndex) // ユーザ情報
                || (position == loginSectionIndex) // ログイン要素セクション
                || (position == notificationSectionIndex) // 通知設定
                || (position == supportSectionIndex) // サポート
                || (position == aboutSectionIndex) // アプリ情報
                || (position == legalSectionIndex)
                || (position == policySectionIndex)
                || (position == helpSectionIndex)
                || (position == endSectionIndex)
            ) {
                // セクション
                CellType.SECTION_CELL
            } else {
                // Reached only by a position that buildRows gave to no index.
                CellType.NONE_CELL
            }
            // onCreateViewHolder and onBindViewHolder both switch on this integer code.
            return type.value
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Dispatches on the view type that getItemViewType chose for this same position, so
            // each cast below matches the cell class onCreateViewHolder built.
            when (holder.itemViewType) {
                CellType.HEADER_CELL.value -> {
                    val headerCell = holder.itemView as HeaderCell
                    // Stays null for any other position; the guard below lists the same five
                    // positions as this when, so headerId is set whenever the !! runs.
                    var headerId: Int? = null
                    when (position) {
                        favoriteHeaderIndex -> {
                            headerId = R.string.setting_user_favorite_text
                        }

                        registrationHeaderIndex -> {
                            headerId = R.string.setting_user_registration_info_text
                        }

                        notificationHeaderIndex -> {
                            headerId = R.string.setting_user_notification_settings_text
                        }

                        supportHeaderIndex -> {
                            headerId = R.string.setting_user_support_text
                        }

                        appInfoHeaderIndex -> {
                            headerId = R.string.setting_app_info_text
                        }
                    }
                    if ((position == favoriteHeaderIndex)
                        || (position == registrationHeaderIndex)
                        || (position == notificationHeaderIndex)
                        || (position == supportHeaderIndex)
                        || (position == appInfoHeaderIndex)
                    ) {
                        headerCell.setText(getString(headerId!!), true)
                    }
                }

                CellType.TEXT_VALUE_CELL.value -> {
                    val textValue = holder.itemView as TextValueCell
                    // The version text is the version name, a space and the code in parentheses,
                    // for example 1.4.0 (27).
                    if (position == appVersionIndex) {
                        // アプリバージョン
                        val value = BitmapScaler.getVersionName(rootActivity) + " " +
                                "(" + BitmapScaler.getVersionCode() + ")"
                        textValue.setTextAndValue(getString(R.string.setting_app_version_text), value, true)
                    } else {
                        // For shop rows the third flag is true at every position in the range,
                        // because the range stops before shopEndIndex. The last flag is true only
                        // on the final shop row, shopEndIndex - 1, which is 5 when the range runs
                        // from 3 to 6.
                        if ((position < shopEndIndex) and (shopStartIndex <= position)) {
                            // お気に入りショップのお店データ
                            textValue.setRowTextAndValue(
                                RowTextFormatter.format(position, shopStartIndex),
                                "",
                                position != shopEndIndex,
                                position == (shopEndIndex - 1)
                            )
                        } else {
                            // Leaves the cell untouched and skips the text color below.
                            return
                        }
                    }
                    // Applied to both the version row and the shop rows after their text is set.
                    textValue.setTextColor("#000000")
                }

                CellType.TEXT_ARROW_CELL.value -> {
                    val textArrow = holder.itemView as TextArrowCell
                    val text: String
                    // Each arrow row is checked against its index in turn; the first equal one
                    // picks the string and the setter used.
                    if (position == shopRegisterIndex) {
                        // ショップ登録要素
                        text = getString(R.string.setting_user_register_shop_text)
                        // The two flags depend on whether shop rows follow: true, false when
                        // shopStartIndex holds a position, and false, true when it is -1.
                        textArrow.setTextWithDivider(text, (shopStartIndex > -1), (shopStartIndex == -1))
                    } else {
                        if (position == accountChangeIndex) {
                            // アカウント情報変更
                            text = when (isCustomer) {
                                true -> {
                                    getString(R.string.change_customer_information_text)
                                }

                                else -> {
                                    getString(R.string.change_user_information_text)
                                }
                            }
                            textArrow.setText(text, true)
                        } else {
                            if (position == transferSettingIndex) {
                                // 動作環境引継情報
                                text = getString(R.string.setting_user_transfer_information_text)
                                textArrow.setText(text, true)
                            } else {
                                if (position == restoreDataIndex) {
                                    // レスキュー
                                    text = getString(R.string.setting_user_restore_data_text)
                                    // Restore, register, contact and privacy use
                                    // setTextWithDivider with false, true; in the layout buildRows
                                    // produces, each sits right before a section row.
                                    textArrow.setTextWithDivider(text, false, true)
                                } else {
                                    if (position == loginItemIndex) {
                                        // ログイン登録
                                        text = getString(R.string.setting_user_login_text)
                                        textArrow.setText(text, true)
                                    } else {
                                        if (position == registerIndex) {
                                            text = getString(R.string.setting_user_register_text)
                                            textArrow.setTextWithDivider(text, false, true)
                                        } else {
                                            if (position == faqIndex) {
                                                // よくあるご質問
                                                text = getString(R.string.setting_app_faq_text)
                                                textArrow.setText(text, true)
                                            } else {
                                                if (position == howToIndex) {
                                                    // アプリの使い方
                                                    text =
                                                        getString(R.string.setting_app_howtouse_text)
                                                    textArrow.setText(text, true)
                                                } else {
                                                    if (position == tellFriendIndex) {
                                                        // 紹介メール
                                                        text =
                                                            getString(R.string.setting_app_tell_friend_text)
                                                        textArrow.setText(text, true)
                                                    } else {
                                                        if (position == contactIndex) {
                                                            // お問い合わせ
                                                            text =
                                                                getString(R.string.setting_app_contact_text)
                                                            textArrow.setTextWithDivider(text, false, true)
                                                        } else {
                                                            if (position == licenseIndex) {
                                                                // ライセンス情報
                                                                text =
                                                                    getString(R.string.setting_app_license_text)
                                                                textArrow.setText(text, true)
                                                            } else {
                                                                if (position == termsIndex) {
                                                                    // 利用規約
                                                                    text =
                                                                        getString(R.string.setting_app_terms_text)
                                                                    textArrow.setText(text, true)
                                                                } else {
                                                                    if (position == privacyIndex) {
                                                                        // プライバシーポリシー
                                                                        text =
                                                                            getString(R.string.setting_app_privacy_text)
                                                                        textArrow.setTextWithDivider(text, false, true)
                                                                    } else {
                                                                        // Returns without binding when the position is not
                                                                        // an arrow row.
                                                                        return
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                CellType.TEXT_CHECK_CELL.value -> {
                    val textCheck = holder.itemView as TextCheckCell
                    if (position == newsCheckIndex) {
                        // お知らせ受信
                        val text = getString(R.string.setting_app_news_text)
                        // The check state is read from userInfo on every bind, so a rebind shows
                        // the value the click handler stored.
                        textCheck.setTextAndCheck(text, RootActivityImpl.userInfo.isNewsPublish(), false, true)
                    }
                }

                CellType.SECTION_CELL.value -> {
                    val sectionCell = holder.itemView as SectionCell
                    // Stores the position on the view; it is overwritten whenever the cell is
                    // recycled for another section.
                    sectionCell.tag = position
                    sectionCell.background =
                        sectionCell.createDrawable(context, R.drawable.greydivider, Color.BLACK)
                    sectionCell.setBackgroundColor(Color.parseColor("#f0f0f0"))
                }
            }
        }

        /**
         * Builds one cell for each view type code. Cells other than sections get a white fill once
         * here, because binding never resets their background.
         */
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val view: View
            view = if (type == CellType.HEADER_CELL.value) {
                val headerCell = HeaderCell(context)
                headerCell.setBackgroundColor(Color.parseColor("#ffffff"))
                headerCell
            } else if (type == CellType.TEXT_VALUE_CELL.value) {
                val textValueCell = TextValueCell(context)
                textValueCell.setBackgroundColor(Color.parseColor("#ffffff"))
                textValueCell
            } else if (type == CellType.TEXT_ARROW_CELL.value) {
                val textArrowCell = TextArrowCell(context)
                textArrowCell.setBackgroundColor(Color.parseColor("#ffffff"))
                textArrowCell
            } else if (type == CellType.TEXT_CHECK_CELL.value) {
                val textCheckCell = TextCheckCell(context)
                textCheckCell.setBackgroundColor(Color.parseColor("#ffffff"))
                textCheckCell
            } else if (type == CellType.SECTION_CELL.value) {
                // Section cells get their fill at bind time instead.
                SectionCell(context)
            } else {
                // Type codes not listed above, including the none cell, fall back to a plain
                // header cell.
                val headerCell = HeaderCell(context)
                headerCell.setBackgroundColor(Color.parseColor("#ffffff"))
                headerCell
            }
            // Each cell is wrapped in the list's own holder class.
            return SettingsListView.ListViewHolder(view)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Set first because the listener below passes it to every fragmentListener call.
        fragmentName = "SettingsFragment"
        /**
         * ViewModelの初期化
         */
        rootActivity = activity as RootActivityImpl
        val factory = SettingsViewModel.SettingsViewModelFactory(rootActivity)
        // ViewModelProvider returns the model already created for this fragment if there is one,
        // so the factory is used only the first time.
        mSettingsViewModel = ViewModelProvider(this, factory)[SettingsViewModel::class.java]
        // Starts loading the customer status for this app and member. The result arrives through
        // uiState, which onViewCreated collects, and every new view repeats the request.
        mSettingsViewModel?.loadCustomerInfo(RootActivityImpl.appConfig.appId, RootActivityImpl.userInfo.memberNumber)
        listAdapter = SettingsAdapter(rootActivity)

        fragmentView = FrameLayout(rootActivity)
        // The leading 00 alpha makes this background fully transparent.
        fragmentView.setBackgroundColor(Color.parseColor("#00f0f0f0"))

        listView = SettingsListView(rootActivity)
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false
        (fragmentView as FrameLayout).addView(
            listView,
            ComponentLayouts.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The adapter is attached before buildRows fills rowCount; the notify inside buildRows
        // then makes the list pick up the rows.
        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : SettingsListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Taps on a null or disabled view are dropped before any branch runs.
                if (view == null || !view.isEnabled) {
                    return
                }

                // Stays false for every row but the news row, where it holds the setting as it was
                // before the tap.
                var checked = false

                // Each branch compares the tapped position with one index; an absent row is -1 and
                // never matches.
                if (position == shopRegisterIndex) {
                    // ユーザがお気に入り設定をしていなければ処理抜け
                    if (!(RootActivityImpl.appConfig.isFavoriteEnabled() or RootActivityImpl.appConfig.isShopListEnabled())) {
                        // Returns without navigating when neither favorites nor the shop list is
                        // enabled.
                        return
                    }
                    // ショップ登録
                    fragmentListener.onMove(fragmentName, "move_user_favorite_shop", null)
                } else if (position == newsCheckIndex) {
                    // Reads the current news setting, stores its opposite, and reports the new
                    // value as 1 or 0 under NEWS_PUBLISH.
                    checked = RootActivityImpl.userInfo.isNewsPublish()

                    val bundle = Bundle()
                    if (checked) {
                        // 表示設定の変更を行う
                        RootActivityImpl.userInfo.setNewsPublish(false)

                        // 表示設定を変更したことを生成された画面に通知する
                        bundle.putInt("NEWS_PUBLISH", 0)
                    } else {
                        // 表示設定の変更を行う
                        RootActivityImpl.userInfo.setNewsPublish(true)

                        // 表示設定を変更したことを生成された画面に通知する
                        bundle.putInt("NEWS_PUBLISH", 1)
                    }
                    // PUBLISH_UPDATE goes out after userInfo already holds the new value.
                    fragmentListener.onAction(
                        fragmentName,
                        "PUBLISH_UPDATE",
                        bundle
                    )
                } else if (position == accountChangeIndex) {
                    // アカウント情報変更
                    val bundle = Bundle()
                    // Passes whether the user is a customer to the account change screen.
                    bundle.putBoolean("USER_LOGIN", isCustomer)
                    fragmentListener.onMove(fragmentName, "move_user_account_change", bundle)
                } else if (position == transferSettingIndex) {
                    // 動作環境引継情報
                    fragmentListener.onMove(fragmentName, "move_settingtrans", null)
                } else if (position == restoreDataIndex) {
                    // レスキュー
                    fragmentListener.onMove(fragmentName, "move_transfer", null)
                } else if (position == loginItemIndex) {
                    // With members login, the members URL opens with the member number attached;
                    // otherwise the app's own login screen opens.
                    if (RootActivityImpl.appConfig.isMembersLogin) {
                        // Pads the member number with zeros to at least seven digits, so 123
                        // becomes 0000123. memberNumber must parse as an integer, since
                        // Integer.valueOf throws NumberFormatException otherwise.
                        val memberNumber = String.format("%1\$07d", Integer.valueOf(RootActivityImpl.userInfo.memberNumber))

                        var url: String = RootActivityImpl.appConfig.getMembersUrl()

                        // Picks the separator. A URL that already has a query and no &members gets
                        // &members=, so /login?a=1 ends as /login?a=1&members=0000123, while
                        // /login becomes /login?members=0000123.
                        url += if (url.contains("?")
                            && !url.contains("&members")
                        ) {
                            // すでに "?" 付きのURLなので、 "&" を付け足して members を効かせる
                            // "&members=会員番号"の形
                            "&members="
                        } else {
                            // "?members=" 形式
                            "?members="
                        }
                        url += memberNumber
                        rootActivity.openUrl(url, 5)
                    } else {
                        // 通常ログインページへ
                        fragmentListener.onMove(fragmentName, "move_user_account_login", null)
                    }
                } else if (position == registerIndex) {
                    // 登録ページへ
                    fragmentListener.onMove(fragmentName, "move_user_account_register", null)
                } else if (position == faqIndex) {
                    // よくあるご質問
                    var moveUrl = RootActivityImpl.appConfig.faqUrl
                    // A null or empty FAQ URL falls back to the built-in FAQ screen; otherwise the
                    // web screen gets the URL, with ACCESS and SETTING both set to 1.
                    if (moveUrl != null && moveUrl.isNotEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("MOVE_URL", moveUrl)
                        bundle.putString("ACCESS", "1")
                        bundle.putString("SETTING", "1")
                        fragmentListener.onMove(fragmentName, "move_web", bundle)
                    } else {
                        fragmentListener.onMove(fragmentName, "move_faq", null)
                    }
                } else if (position == howToIndex) {
                    // When the introduction guide is enabled it takes priority over the how-to
                    // URL, and the early return skips the rest of the handler.
                    if (RootActivityImpl.appConfig.isIntroductionGuideEnabled()) {
                        val bundle = Bundle()
                        bundle.putBoolean("IS_HOW_TO_USE", true)
                        fragmentListener.onMove(fragmentName, "move_introduction_guide", bundle)
                        return
                    }

                    // アプリの使い方
                    // ページURL
                    val moveUrl = RootActivityImpl.appConfig.howtoUrl
                    // Same fallback as the FAQ row: a non-empty URL opens the web screen,
                    // otherwise the built-in how-to screen opens.
                    if (moveUrl != null && moveUrl.isNotEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("MOVE_URL", moveUrl)
                        bundle.putString("ACCESS", "1")
                        bundle.putString("SETTING", "1")
                        fragmentListener.onMove(fragmentName, "move_web", bundle)
                    } else {
                        fragmentListener.onMove(fragmentName, "move_howto", null)
                    }
                } else if (position == tellFriendIndex) {
                    // 紹介メール
                    val dialog_introduce_top = getString(R.string.dialog_introduce_top)
                    val dialog_introduce_center = getString(R.string.dialog_introduce_center)
                    val dialog_introduce_last = getString(R.string.dialog_introduce_last)
                    // trimIndent drops the blank first and last lines, so the leading and trailing
                    // newlines added here do not reach the message. The member number appears in
                    // parentheses.
                    val txt =
                        ("\n" + RootActivityImpl.appConfig.getAppName() + dialog_introduce_top + "\n"
                                + RootActivityImpl.appConfig.getAppUrl()
                                + dialog_introduce_center + "(" + RootActivityImpl.userInfo.memberNumber + ")"
                                + dialog_introduce_last + "\n").trimIndent()

                    // Sends the text as an implicit plain-text share intent, which the system
                    // resolves to a receiving app.
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, txt)
                    startActivity(intent)
                } else if (position == contactIndex) {
                    // お問い合わせ
                    if ((RootActivityImpl.appConfig.isOmiseApp) &&
                        (RootActivityImpl.appConfig.isOmiseSearch)
                    ) {
                        // Only when isOmiseApp and isOmiseSearch are both true does it move to
                        // move_contact_gnote with IS_APP_OMISE_SEARCH set; otherwise the plain
                        // contact screen opens.
                        val bundle = Bundle()
                        bundle.putBoolean("IS_APP_OMISE_SEARCH", true)
                        fragmentListener.onMove(fragmentName, "move_contact_gnote", bundle)
                    } else {
                        fragmentListener.onMove(fragmentName, "move_contact", null)
                    }
                } else if (position == licenseIndex) {
                    // ライセンス情報
                    fragmentListener.onMove(fragmentName, "move_license", null)
                } else if (position == termsIndex) {
                    // 利用規約
                    fragmentListener.onMove(fragmentName, "move_rule", null)
                } else if (position == privacyIndex) {
                    // プライバシーポリシー
                    fragmentListener.onMove(fragmentName, "move_privacy", null)
                }

                // Only the news row is a TextCheckCell. Its check is flipped in place to match the
                // value just stored, without waiting for a rebind.
                if (view is TextCheckCell) {
                    view.setChecked(!checked)
                }
            }
        })
        // The first layout, run after the adapter exists. isCustomer is still false here unless an
        // earlier view of this fragment set it.
        buildRows()
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        // Stops any loading the view model is doing while the screen is paused.
        mSettingsViewModel?.stopLoading()
    }

    /**
     * Each time the screen comes back, it sets up the shared header and footer and then rebinds
     * the list.
     */
    override fun onResume() {
        super.onResume()
        rootActivity.refreshHeader()
        rootActivity.currentScreenId = 10
        if (rootActivity.headerFragment != null) {
            // A negative inherited button type falls back to a fixed default. In every branch the
            // button type and action get the same value.
            if (leftButtonType >= 0) {
                rootActivity.headerFragment.setLeftButtonType(leftButtonType)
                rootActivity.headerFragment.setLeftButtonAction(leftButtonType)
            } else {
                rootActivity.headerFragment.setLeftButtonType(0)
                rootActivity.headerFragment.setLeftButtonAction(0)
            }

            if (rightButtonType >= 0) {
                rootActivity.headerFragment.setRightButtonType(rightButtonType)
                rootActivity.headerFragment.setRightButtonAction(rightButtonType)
            } else {
                rootActivity.headerFragment.setRightButtonType(2)
                rootActivity.headerFragment.setRightButtonAction(2)
            }

            // The header is shown only when the activity has a header fragment.
            rootActivity.setHeaderVisible(true)
        }
        if (rootActivity.tabBar != null) {
            // The footer is updated and shown only when the activity has a tab bar.
            rootActivity.updateFooterMenu("SETTING,", null)
            rootActivity.setFooterVisible(true)
        }
        // Rebinds every row so that values changed elsewhere, such as the news setting, show up
        // again.
        listAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is tied to the view's lifecycle, so it ends when the screen goes to the
            // back stack and the view made on return collects alone.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Each state is handled as it arrives; any state other than these three is
                // ignored.
                mSettingsViewModel?.uiState?.collect { state ->
                    when (state) {
                        is SettingsUiState.LoadingState -> {
                            rootActivity.showProgress(true)
                        }

                        is SettingsUiState.SuccessState -> {
                            // The success payload must be a Boolean, or the cast throws
                            // ClassCastException. Rebuilding here is what adds or removes the
                            // login rows.
                            isCustomer = state.data as Boolean
                            buildRows()
                            rootActivity.showProgress(false)
                        }

                        is SettingsUiState.ErrorState -> {
                            // Hides the progress and shows the error message in an alert; the rows
                            // keep their last layout.
                            rootActivity.showProgress(false)

                            rootActivity.showAlert(
                                getString(R.string.dialog_error_title),
                                state.message,
                                getString(R.string.dialog_button_ok)
                            )
                        }

                        else -> {}
                    }
                }
            }
        }
    }
}
