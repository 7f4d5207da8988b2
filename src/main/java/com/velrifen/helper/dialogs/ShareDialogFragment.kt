/*
 * Shows a dialog of actions for one content file: add it to or remove it from a share list, open
 * it in another app or a browser, and email one link that covers every listed file. The list lives
 * in the companion object and is shared by every instance. The companion's add and remove
 * functions change it and send a local broadcast. While resumed, each dialog handles that
 * broadcast with refreshItems, which reloads the RecyclerView adapter and recomputes button labels
 * and visibility in setButtonText. Sending encrypts a JSON payload of user id, timestamps and file
 * ids into the link, then moves the list into previousFilesToShare so a restore button can bring
 * it back.
 */
package com.velrifen.helper.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.velrifen.helper.R
import com.velrifen.helper.dbagents.ContentFileDAO
import com.velrifen.helper.models.ApplicationModel
import com.velrifen.helper.models.ContentFile
import com.velrifen.helper.models.User
import com.velrifen.helper.utilities.AppStorageAgent
import com.velrifen.helper.utilities.D
import com.velrifen.helper.utilities.DynamicListView
import com.velrifen.helper.utilities.HelperUtil
import com.velrifen.helper.utilities.HomebrewAnalyticsAgent

import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Share+ dialog: adds or removes the current file from the share list, opens it in another app
// and sends the share link by email. Changes to the share list are broadcast as
// 'multi_file_share_files_changed' so open dialogs can refresh.
class ShareDialogFragment : DialogFragment() {

    private val enableExpiration = false
    /**
     * When true, sendEmail draws one six-character passcode and puts it in both the encrypted
     * payload and the message body; when false the passcode is null and both places omit it.
     */
    private val passwordProtect = false
    /**
     * Adds the read-receipt key "rr" to the payload and a fixed BCC recipient to the email.
     */
    private val enableNotifications = true
    /**
     * The file the add, open and label logic act on. When it is null, setButtonText hides both the
     * add and open buttons.
     */
    private var contentFile: ContentFile? = null
    private var addToShareButton : Button? = null
    private var openWithButton: Button? = null
    private var showTutorialButton: Button? = null
    private var listPanel: LinearLayout? = null
    private var filesAddedButton: Button? = null
    private var sendButton: Button? = null
    private var restoreItemsButton : Button? = null
    private var sharePlusPanelButton : Button? = null
    private var removeItemsButton : Button? = null
    private var reorderItemsButton : Button? = null
    private var listView : DynamicListView<*>? = null
    private var listOptionsLayout : LinearLayout? = null
    private var panelContainer : LinearLayout? = null
    private var div1 : View? = null // these will be used to color the divs in the list options
    private var div2 : View? = null
    private var div3 : View? = null

    /**
     * Assigned in onCreateView; the item touch helper attaches to this view in reorder mode, so
     * reorder cannot begin before the view exists.
     */
    private lateinit var listViewRV : RecyclerView
    /**
     * Built over the companion's filesToShare list, so every refresh shows the shared list rather
     * than a per-dialog copy.
     */
    private var shareAdapter: ShareFileListRVAdapter? = null


    /**
     * Built on first use, either when reorder mode starts or when the adapter asks to start a
     * drag. The same instance is attached to listViewRV and later detached with null, so reorder
     * mode can be toggled repeatedly.
     */
    private val itemTouchHelper by lazy {
        // Rows can be dragged in all four directions; the swipe flags are 0, so rows cannot be
        // swiped away.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
        ) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // The adapter's move reorders its items. For example, dragging the row at position
                // 2 over position 0 calls move(2, 0). Returning true tells ItemTouchHelper the
                // move was applied, so the drag continues from the new position.
                val adapter: ShareFileListRVAdapter? = recyclerView.adapter as ShareFileListRVAdapter?
                val from: Int = viewHolder.bindingAdapterPosition
                val to: Int = target.bindingAdapterPosition
                adapter!!.move(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }
        }

        ItemTouchHelper(simpleItemTouchCallback)
    }

    /**
     * Order matters: every view must be found before refreshItems runs, because setButtonText
     * dereferences those fields with !!. Listeners, window placement and tinting follow.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v =  inflater.inflate(R.layout.dialog_share, container, false)
        // A dialog the system recreates has only its arguments
        if (contentFile == null) {
            // Looks the file up again by the id that newInstance stored, because a recreated
            // fragment has lost the object reference.
            contentFile = arguments?.getString(ARG_CONTENT_FILE_ID)?.let { ContentFileDAO.getContentFileForID(requireContext(), it) }
        }

        // Grab views
        panelContainer = v.findViewById(R.id.share_panel_container)
        // Starts half transparent; setButtonText raises it to full opacity once the list or the
        // restore list has entries.
        panelContainer!!.alpha = 0.5f
        addToShareButton = v.findViewById(R.id.share_add_to_share_button)
        showTutorialButton = v.findViewById(R.id.share_show_tutorial_button)
        openWithButton = v.findViewById(R.id.share_open_with_button)
        filesAddedButton = v.findViewById(R.id.files_added_button)
        sharePlusPanelButton = v.findViewById(R.id.sharePlusPanelButton)
        listPanel = v.findViewById(R.id.list_panel)
        listView = v.findViewById(R.id.files_list)
        listViewRV = v.findViewById(R.id.files_list_rv)
        restoreItemsButton = v.findViewById(R.id.restore_items_button)
        removeItemsButton = v.findViewById(R.id.remove_items_button)
        reorderItemsButton = v.findViewById(R.id.reorder_items_button)
        listOptionsLayout = v.findViewById(R.id.share_list_options_container)
        div1 = v.findViewById(R.id.div1)
        div2 = v.findViewById(R.id.div2)
        div3 = v.findViewById(R.id.div3)
        sendButton = v.findViewById(R.id.send_button)

        shareAdapter = ShareFileListRVAdapter(filesToShare, context, this)
        // A delete tap in the adapter removes the file through the companion. That broadcasts the
        // change, and this dialog's receiver, if registered, refreshes the list.
        shareAdapter!!.setShareFileListRVAdapterListener(ShareFileListRVAdapter.ShareFileListRVAdapterListener { file -> removeFile(activity, file) })
        listViewRV.adapter = shareAdapter
        // The list starts collapsed; setButtonText reopens it when there are items to restore.
        listPanel!!.visibility = View.GONE
        refreshItems()

        // Set up on click listeners
        setupOnClickListeners()

        // Additional UI configurations/styling
        dialog!!.getWindow()!!.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show, and the window is
        // anchored to the top right.
        dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.getWindow()!!.setGravity(Gravity.TOP or Gravity.RIGHT)
        val params = dialog!!.getWindow()!!.attributes
        // Full width with no dimming. Assigning flags replaces any existing window flags with
        // FLAG_NOT_TOUCH_MODAL alone, so touches outside the dialog reach the activity behind it.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.dimAmount = 0.0f //between 0.0f and 1.0f
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        val tv: TypedValue = TypedValue()
        // Shifts the dialog down by the theme's action bar height. For example, 56dp at density
        // 2.0 becomes 112 px. If the theme has no actionBarSize attribute, y stays at its existing
        // value.
        if (activity!!.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data,
                resources.displayMetrics
            )
            params.y = actionBarHeight;
        }
        dialog!!.getWindow()!!.setAttributes(params)
        dialog!!.getWindow()!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // TINTED ICONS AND COLOR HIGHLIGHTS
        val preferences = HelperUtil.appContext.getSharedPreferences("TenantData", Context.MODE_PRIVATE);
        // The tenant preference wins, and the stored app tint is the fallback. The value must be a
        // string that Color.parseColor accepts, such as "#RRGGBB"; an unparsable color throws
        // while the view is being created.
        val highlightColor = preferences.getString("app_highlight_color",
            AppStorageAgent.getSharedStoredString(ApplicationModel.KEY_APP_TINT_COLOR, context));
        sendButton!!.setBackgroundColor(Color.parseColor(highlightColor));
        div1!!.setBackgroundColor(Color.parseColor(highlightColor));
        div2!!.setBackgroundColor(Color.parseColor(highlightColor));
        div3!!.setBackgroundColor(Color.parseColor(highlightColor));
        // Compound drawable tint lists exist from API 23; older devices use the color-filter
        // helper below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addToShareButton!!.setCompoundDrawableTintList(
                ColorStateList.valueOf(Color.parseColor(highlightColor)))
            openWithButton!!.setCompoundDrawableTintList(
                ColorStateList.valueOf(Color.parseColor(highlightColor)))
            showTutorialButton!!.setCompoundDrawableTintList(
                ColorStateList.valueOf(Color.parseColor(highlightColor)))
            sharePlusPanelButton!!.setCompoundDrawableTintList(
                ColorStateList.valueOf(Color.parseColor(highlightColor)))
        } else {
            // Older devices: tint the left compound drawable with a color filter
            setCompoundDrawableTint(addToShareButton, highlightColor!!)
            setCompoundDrawableTint(openWithButton, highlightColor!!)
            setCompoundDrawableTint(showTutorialButton, highlightColor!!)
            setCompoundDrawableTint(sharePlusPanelButton, highlightColor!!)
        }

        return v
    }

    // Tints the left compound drawable on devices without setCompoundDrawableTintList.
    private fun setCompoundDrawableTint(desiredButton : Button?, desiredHexColor : String) {
        // Compound drawables come in the order left, top, right, bottom, so only the left icon is
        // tinted. SRC_ATOP keeps the icon's shape and replaces its color.
        val compoundDrawables = desiredButton!!.getCompoundDrawables()
        if(compoundDrawables[0] != null) {
            val leftDrawable = compoundDrawables[0]
            leftDrawable!!.setColorFilter(Color.parseColor(desiredHexColor), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Passes the same shared list to the adapter again, rebinds every row with
     * notifyDataSetChanged, and then recomputes labels and visibility. Every list change in this
     * dialog ends here.
     */
    private fun refreshItems() {
        shareAdapter!!.setItems(filesToShare)
        shareAdapter?.notifyDataSetChanged()
        setButtonText()
    }

    /**
     * Registration in onResume pairs with unregistration in onPause, so the receiver is never
     * registered twice. Broadcasts sent while the dialog is paused do not reach it.
     */
    override fun onResume() {
        super.onResume()
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver,
            IntentFilter(MULTI_FILE_SHARE_ACTION))
    }

    override fun onPause() {
        // Unregister mMessageReceiver.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mMessageReceiver)
        super.onPause()
    }

    // Local BroadCast Receiver Implementation
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Ignores the fileID and operation extras and simply re-reads the whole shared list.
        override fun onReceive(context: Context, intent: Intent) {
            // Refresh the list when the shared files change
            refreshItems()
        }
    }

    private fun setButtonText() {
        // Membership is tested with ContentFile equality, the same test addFile and removeFile
        // use.
        if (!filesToShare.contains(this.contentFile)) {
            addToShareButton!!.setText("Add to Share+")
        } else {
            addToShareButton!!.setText("Remove from Share+")
        }
        // The tutorial button shows only when the portrait_mode resource is false.
        val orientation = resources.getBoolean(R.bool.portrait_mode)
        if (orientation) {
            //Device is in portrait mode.
            showTutorialButton!!.visibility = View.GONE
        } else {
            showTutorialButton!!.visibility = View.VISIBLE
        }
        // The checks below only ever hide buttons, so any failing check wins. A sharable file
        // shows both buttons. A file without a local copy loses the open button. A file of the
        // Spin MIME type without a link path loses both buttons.
        if(contentFile != null) {
            if(contentFile!!.isSharable()) {
                addToShareButton!!.visibility = View.VISIBLE
                openWithButton!!.visibility = View.VISIBLE
            } else {
                addToShareButton!!.visibility = View.GONE
                openWithButton!!.visibility = View.GONE
            }
            if (!contentFile!!.hasLocalFile(context!!)) {
                openWithButton!!.visibility = View.GONE
            }
            if(contentFile!!.getMIMType() == ContentFile.MIMFileType.MIMFileTypeSpin) {
                if(!contentFile!!.hasLinkPath()) {
                    addToShareButton!!.visibility = View.GONE
                    openWithButton!!.visibility = View.GONE
                }
            }
        } else {
            addToShareButton!!.visibility = View.GONE
            openWithButton!!.visibility = View.GONE
        }

        // Potential file list options updates (drawer pulled down)
        if (filesToShare.size == 0 || listPanel!!.visibility != View.VISIBLE) {
            if(previousFilesToShare.size == 0) {
                listOptionsLayout!!.visibility = View.GONE
            } else {
                listOptionsLayout!!.visibility = View.VISIBLE
            }
        } else {
            listOptionsLayout!!.visibility = View.VISIBLE
        }
        // Right after a send, the list is empty and the previous list is not. The panel is then
        // forced open with a restore button: three previous files read "Restore 3 items", one
        // reads "Restore 1 item".
        if (filesToShare.size == 0 && previousFilesToShare.size > 0) {
            listPanel!!.visibility = View.VISIBLE
            val s = if (previousFilesToShare.size == 1) "" else "s"
            restoreItemsButton!!.text = String.format("Restore %d item%s", previousFilesToShare.size, s)
            restoreItemsButton!!.visibility = View.VISIBLE
            removeItemsButton!!.visibility = View.GONE
        } else {
            restoreItemsButton!!.visibility = View.GONE
            removeItemsButton!!.visibility = View.VISIBLE
        }

        // Potential drawer opened
        var badgeText = "View List"
        // Badge examples: one file gives "View List (1 file)", and an empty list with files to
        // restore gives "View List (0 files)". With nothing current or previous, the panel is
        // closed and dimmed.
        val s = if (filesToShare.size != 1) "s" else ""
        if (filesToShare.size == 0 && previousFilesToShare.size == 0) {
            badgeText = "No Files Added"
            panelContainer!!.alpha = 0.5F
            listPanel!!.visibility = View.GONE
        } else {
            badgeText = "$badgeText (" + filesToShare.size + " file$s)"
            panelContainer!!.alpha = 1.0F
        }
        filesAddedButton!!.text = badgeText
    }

    /**
     * Each toggle button below tells which mode it is in by reading its own label, so those label
     * strings must stay in sync with the text checks.
     */
    private fun setupOnClickListeners() {

        // Add/Remove Button
        addToShareButton!!.setOnClickListener { v ->
            if (containsFile(context, contentFile)) {
                // Add and remove both broadcast, and the receiver then flips this button's label
                // through setButtonText.
                removeFile(context, contentFile)
            } else {
                addFile(context, contentFile)
            }
        }

        // Show Tutorial Button
        showTutorialButton!!.setOnClickListener { v ->
            val tutorialFragment = ShareTutorialDialogFragment.newInstance()
            // Shows the tutorial first and then dismisses this dialog, using the same fragment
            // manager.
            tutorialFragment.show(fragmentManager!!, "shareTutorialDialogFragment")
            dismiss()
        }

        // Open With Button
        openWithButton!!.setOnClickListener { v ->
            if (!contentFile!!.isLinkPath()) {
                val sFile: String = contentFile!!.getAbsolutePath(context!!)
                val aFile =
                    sFile.split(Regex("\\.")).toTypedArray() // Grab the last part of the string after a period.
                val extension = aFile[aFile.size - 1]
                val mimeString =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                val intent = Intent(Intent.ACTION_VIEW)
                val uri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24, file URIs may not be passed to other apps, so a content URI is
                    // made through the FileProvider. Its authority, the package name plus
                    // ".fileProvider", must match the provider declared in the manifest.
                    uri = FileProvider.getUriForFile(
                        context!!.applicationContext,
                        context!!.packageName + ".fileProvider",
                        File(sFile)
                    )
                } else {
                    uri = Uri.fromFile(File(sFile))
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val resInfoList = context!!.packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // Grants URI access to each package that resolves the view intent, in addition to
                // the permission flags set on the intent.
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    context!!.grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, mimeString)
                startActivityForResult(intent, 10)
            } else {
                // Configure explicit intent to immediately open src in default browser
                val intent = Intent(Intent.ACTION_VIEW)
                // A linked file opens its link path with ACTION_VIEW, so whichever app handles
                // that URL scheme receives it.
                val src: String = contentFile!!.getLinkPath()
                val uri = Uri.parse(src)
                val chooser = Intent.createChooser(
                    intent,
                    "Select a browser"
                )
                val resInfoList = context!!.packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    context!!.grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                startActivityForResult(intent, 10)
            }
        }

        // <Number of> files
        filesAddedButton!!.setOnClickListener { v ->
            if (listPanel!!.visibility == View.VISIBLE) {
                listPanel!!.visibility = View.GONE
                sendButton!!.visibility = View.GONE
            } else {
                listPanel!!.visibility = View.VISIBLE
                sendButton!!.visibility = View.VISIBLE
            }
            refreshItems()
        }

        // Restore Items Button
        restoreItemsButton!!.setOnClickListener { v ->
            filesToShare.addAll(previousFilesToShare)
            // Moves the previous list back into the share list and empties the previous list, so
            // setButtonText no longer offers a restore.
            previousFilesToShare.clear()
            refreshItems()
            restoreItemsButton!!.visibility = View.GONE
            removeItemsButton!!.visibility = View.VISIBLE
            // Refresh panel
            filesAddedButton!!.callOnClick()
            filesAddedButton!!.callOnClick()
        }

        // Remove Items Button
        removeItemsButton!!.setOnClickListener { v ->
            val removeButtonStr = removeItemsButton!!.text.toString().lowercase()
            // Entering delete mode disables the reorder button, and leaving it enables reorder
            // again. The two modes are never active together.
            if (removeButtonStr == "remove items") {
                shareAdapter!!.setShowDelete(true)
                removeItemsButton!!.text = "Done"
                reorderItemsButton!!.isEnabled = false
                refreshItems()
                shareAdapter!!.notifyDataSetChanged()
            } else {
                shareAdapter!!.setShowDelete(false)
                removeItemsButton!!.text = "Remove Items"
                reorderItemsButton!!.isEnabled = true
                refreshItems()
                shareAdapter!!.notifyDataSetChanged()
            }
        }

        // Reorder Items Button
        reorderItemsButton!!.setOnClickListener { v ->
            if (reorderItemsButton!!.text.toString().lowercase() == "change order") {
                // Reorder mode attaches the touch helper so rows can be dragged; leaving it
                // detaches the helper by attaching to null. Remove is disabled for as long as
                // reordering is active.
                shareAdapter!!.setShowReorder(true)
                itemTouchHelper.attachToRecyclerView(listViewRV)
                reorderItemsButton!!.text = "Done"
                removeItemsButton!!.isEnabled = false
                shareAdapter!!.notifyDataSetChanged()
            } else {
                shareAdapter!!.setShowReorder(false)
                reorderItemsButton!!.text = "Change Order"
                itemTouchHelper.attachToRecyclerView(null)
                removeItemsButton!!.isEnabled = true
                shareAdapter!!.notifyDataSetChanged()
            }
        }

        // Send Button
        sendButton!!.setOnClickListener { v ->
            sendEmail()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog can be dismissed by touching outside it; isOpen is the companion flag that
        // onDismiss sets back to false.
        isCancelable = true // Cancelable by tapping outside
        isOpen = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isOpen = false
    }

    /**
     * The steps run in order: build the payload, check the list, build the link, open the email
     * chooser, log analytics, then move the list aside. A null payload is reported as a setup
     * error before the file count is checked.
     */
    private fun sendEmail() {
        // Build the encrypted share payload
        val passcode = if (passwordProtect) saltString else null
        val fullURL = generateURLWithOptionalPasscode(passcode)
        if (fullURL == null) {
            // Display error
            showAlert(
                "Share+ Error",
                "This app is not set up for Share+. Please contact your administrator for help."
            )
            return
        }

        // check for number of files
        val numSelectedFiles = filesToShare.size
        if (numSelectedFiles <= 0) {
            showAlert(
                "No Files Selected",
                "No files have been selected to share. Please try again."
            )
            return
        }

        // Create URL
        val app: ApplicationModel? = ApplicationModel.getCurrentApplication()
        var linkURLString = ""
        try {
            // Any exception, such as a missing current application, leaves the string empty and
            // leads to the alert below. URLEncoder also escapes the Base64 characters '+', '/',
            // '=' and the line breaks that Base64.DEFAULT inserts.
            linkURLString = "https://" + app!!.getLoginPortalName() + ".shareportal.example/share?aid=" + app.getId() + "&q=" + URLEncoder.encode(fullURL, "utf-8")
        } catch (e1: Exception) {
        }
        if (linkURLString.length <= 0) {
            showAlert(
                "Share+ Error",
                "Error creating unique Share+ URL. Please contact your administrator for help."
            )
            return
        }

        D.debugClass(javaClass, "Full URL: $linkURLString")

        // Configure email composer
        val i = Intent(Intent.ACTION_SEND)
        /* Fill it with Data */
        val subject = emailSubject()
        // The subject is the string resource if it is non-blank; otherwise it uses the comms
        // entity name.
        i.putExtra(Intent.EXTRA_SUBJECT, subject)

        // BCC the receipt notification address when read receipts are enabled
        if (enableNotifications) {
            // Only added when read receipts are enabled, which matches the "rr" key in the
            // payload.
            i.putExtra(
                Intent.EXTRA_BCC,
                arrayOf<String>("enable-receipt-notifications@shareportal.example")
            )
        }

        // Plain text message with the link
        var messageBody = "Click the link below to access some materials for your review: \n\n $linkURLString  \n\n"

        // Append the passcode, if any
        if (passcode != null) {
            messageBody += "Use the following passcode when prompted: $passcode"
        }

        // Plain text type with the link in the body; the chooser lets the user choose which app
        // sends it.
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_TEXT, messageBody)
        /* Send it off to the Activity-Chooser */
        startActivity(Intent.createChooser(i, "Send Email:"))

        // Analytics - log a share event for each file shared
        captureSharedFileAnalytics()

        // Analytics must run before this point, because it iterates filesToShare, which is cleared
        // here. Moving the files into the previous list enables the restore button.
        previousFilesToShare.addAll(filesToShare)
        filesToShare.clear()
        refreshItems()
        restoreItemsButton!!.visibility = View.VISIBLE
        removeItemsButton!!.visibility = View.INVISIBLE
    }

    private fun captureSharedFileAnalytics() {
        // Reports one share event per file id that is in the list at send time.
        for (contentFile in filesToShare) {
            // Skip null entries
            if (contentFile != null) {
                HomebrewAnalyticsAgent.reportContentShare(contentFile.getId())
            }
        }
    }

    /**
     * Builds six characters from the 36-character set of uppercase letters and digits. nextFloat
     * is in [0, 1), so the index falls in 0..35. For example, 0.5 × 36 = 18 selects 'S'.
     */
    protected val saltString: String
        protected get() {
            val SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
            val salt = StringBuilder()
            val rnd = SecureRandom()
            while (salt.length < 6) { // length of the random string.
                val index = (rnd.nextFloat() * SALTCHARS.length).toInt()
                salt.append(SALTCHARS[index])
            }
            return salt.toString()
        }

    // Builds the encrypted, Base64-encoded share payload that goes into the share URL.
    private fun generateURLWithOptionalPasscode(passcode: String?): String? {

        // Payload keys: uid, tok, c, fids, and optionally pw and rr.
        val jsonDict = JSONObject()
        try {
            // Account User ID
            jsonDict.put(kSHARE_URL_KEY_USERID, Integer.parseInt(AppStorageAgent.getSharedStoredString(User.KEY_USER_ID, context)))

            // Token
            jsonDict.put(kSHARE_URL_KEY_TOKEN, (System.currentTimeMillis() / 1000).toString())

            // Timestamp
            jsonDict.put(kSHARE_URL_KEY_TIMESTAMP, System.currentTimeMillis() / 1000)

            // File IDs
            jsonDict.put(kSHARE_URL_KEY_FILEIDS, JSONArray(ContentFile.getListOfContentFileIDs(filesToShare)))

            // (Optional) Special Options

            // Passcode
            if (passcode != null) {
                jsonDict.put(kSHARE_URL_KEY_PW, passcode)
            }

            // Enable read receipts
            if (enableNotifications) {
                jsonDict.put(kSHARE_URL_KEY_READ_RECEIPTS, "1")
            }

            // Encrypt and encode the payload into a single-line string

            // Get plain json string without whitespace and newlines
            val jsonStr = jsonDict.toString().replace("\n", "").replace(" ", "")

            // Get the current application for encryption keys
            val app: ApplicationModel? = ApplicationModel.getCurrentApplication()
            // Encryption needs both a non-empty hex key and a non-empty hex IV; if either is
            // missing, control falls through to return null.
            if (app!!.getShareEncryptKeyHex() != null && app.getShareEncryptKeyHex().length > 0 &&
                app.getShareEncryptIVHex() != null && app.getShareEncryptIVHex().length > 0
            ) {
                val encrypted: ByteArray = encrypt(jsonStr, app.getShareEncryptKeyHex(), app.getShareEncryptIVHex())
                // Base64.DEFAULT inserts a line break every 76 characters and at the end; the URL
                // encoding in sendEmail escapes these breaks.
                return Base64.encodeToString(encrypted, Base64.DEFAULT)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Subject line
    private fun emailSubject(): String {

        // Default subject uses the comms entity name; a non-blank string resource overrides it
        val companyName: String? = ApplicationModel.getCurrentApplication()!!.getCommsEntityName()
        val emailSubject = companyName + " - Sending Info to You"
        var tmpSubject = this.getString(R.string.sharePlusEmailDataSubject)
        // The predicate trims the same characters that Java's String.trim removes, so a subject
        // made only of whitespace counts as blank.
        if (tmpSubject.trim({ it <= ' ' }).length == 0) {
            tmpSubject = emailSubject
        }
        return tmpSubject
    }

    // Email/message body
    private fun emailBody(): String {

        // Email body
        var emailBody = "Here are some materials for your review."
        // A non-empty string resource overrides the default
        val tmpBody: String = this.getString(R.string.sharePlusEmailDataBody)
        if (tmpBody.length > 0) {
            emailBody = tmpBody
        }
        return emailBody
    }

    // Email/message body link text
    private fun emailLinkText(): String {

        // Link text
        var linkText = "Click here to view files"
        // A non-empty string resource overrides the default
        val tmpLinkText: String = this.getString(R.string.sharePlusEmailDataLinkText)
        if (tmpLinkText.length > 0) {
            linkText = tmpLinkText
        }
        return linkText
    }

//Start dragging from the adapter
    fun startDragging(viewHolder: RecyclerView.ViewHolder) {
        // The adapter, which receives this fragment, calls this from a drag handle; the helper is
        // attached to the list only in reorder mode.
        itemTouchHelper.startDrag(viewHolder)
    }

    private fun showAlert(title: String, message: String) {
        // Uses the framework AlertDialog with a single OK button that only dismisses it.
        android.app.AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    // Static methods for adding/removing files to share

    companion object {

        @JvmStatic
        fun newInstance(contentFile: ContentFile?): ShareDialogFragment {
            val shareDialogFragment = ShareDialogFragment()
            shareDialogFragment.contentFile = contentFile
            shareDialogFragment.arguments = Bundle().apply { putString(ARG_CONTENT_FILE_ID, contentFile?.getId()) }
            return shareDialogFragment;
        }

        /**
         * The action name on which the notifier sends and each dialog's receiver listens.
         */
        const val MULTI_FILE_SHARE_ACTION = "multi_file_share_files_changed"
        private const val ARG_CONTENT_FILE_ID = "contentFileId"

        // These constants are for Share+ share URL generation
        private const val kSHARE_URL_KEY_USERID = "uid"
        private const val kSHARE_URL_KEY_TOKEN = "tok"
        private const val kSHARE_URL_KEY_TIMESTAMP = "c"
        private const val kSHARE_URL_KEY_FILEIDS = "fids"
        private const val kSHARE_URL_KEY_PW = "pw"
        private const val kSHARE_URL_KEY_READ_RECEIPTS = "rr"

        @Throws(Exception::class)
        fun encrypt(plainText: String, key : String?, iv: String?): ByteArray {
            val dataBytes = plainText.toByteArray(charset("UTF-8"))
            val ivSpec = IvParameterSpec(HelperUtil.hexStringToByteArray(iv))
            val skeySpec = SecretKeySpec(HelperUtil.hexStringToByteArray(key), "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
            return cipher.doFinal(dataBytes)
        }

        /**
         * Set to true in onViewCreated and back to false in onDismiss; it is shared by all
         * instances.
         */
        var isOpen = false

        /**
         * Both lists are process-wide and outlive any single dialog. filesToShare is the current
         * list; previousFilesToShare holds the last sent list until restore or the next add.
         */
        private val filesToShare: MutableList<ContentFile> = ArrayList()
        private val previousFilesToShare: MutableList<ContentFile> = ArrayList()

        fun addFile(context : Context?, fileIDstr : String?) {
            // The id-based overloads look up the file and delegate to the ContentFile version;
            // context and id must not be null because of the !! operators.
            addFile(context, ContentFileDAO.getContentFileForID(context!!, fileIDstr!!))
        }

        fun addFile(context: Context?, fileID : Int) {
            // An int id is converted to its decimal string, so 42 is looked up as "42".
            addFile(context, ContentFileDAO.getContentFileForID(context!!, "$fileID"))
        }

        @JvmStatic
        fun addFile(context : Context?, file : ContentFile?) {
            // Null files and files already in the list are ignored, so no broadcast is sent for
            // them. A real add clears the restore list, so a restore can no longer bring back an
            // older list.
            if(file!= null && !filesToShare.contains(file)) {
                filesToShare.add(file)
                previousFilesToShare.clear()
                notifyOfFileChanges(context, "add", file.getId())
            }
        }

        fun containsFile(context : Context?, fileIDstr : String?) : Boolean {
            return containsFile(context, ContentFileDAO.getContentFileForID(context!!, fileIDstr!!))
        }

        fun containsFile(context : Context?, fileID : Int) : Boolean {
            return containsFile(context, ContentFileDAO.getContentFileForID(context!!, "$fileID"))
        }

        @JvmStatic
        fun containsFile(context : Context?, file : ContentFile?) : Boolean {
            // The context is not used; membership is tested with equality alone.
            return filesToShare.contains(file)
        }

        fun removeFile(context : Context?, fileIDstr : String?) : Unit {
            removeFile(context, ContentFileDAO.getContentFileForID(context!!, fileIDstr!!))
        }

        fun removeFile(context: Context?, fileID : Int) : Unit {
            removeFile(context, ContentFileDAO.getContentFileForID(context!!, "$fileID"))
        }

        @JvmStatic
        fun removeFile(context: Context?, file : ContentFile?) : Unit {
            // Removal leaves the restore list unchanged and broadcasts only when the file was
            // actually in the list.
            if(file!= null && filesToShare.contains(file)) {
                filesToShare.remove(file)
                notifyOfFileChanges(context, "remove", file.getId())
            }
        }

        fun notifyOfFileChanges(context : Context?, operation : String?, fileID : String?) {
            // Extras carry the file id and "add" or "remove"; the receiver in this class ignores
            // them and rebuilds the list from scratch.
            val intent = Intent(MULTI_FILE_SHARE_ACTION)
            intent.putExtra("fileID", fileID)
            intent.putExtra("operation", operation)
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
        }

        @JvmStatic
        fun fileCount() : Int {
            return filesToShare.size
        }
    }
}
