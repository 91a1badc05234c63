/*
 * Lets the user write a feedback text, attach up to three images and send both to the server.
 * Picked images land in mSelectPath and are drawn into the three slots by setImageLayout.
 * uploadImg compresses each image to a temporary PNG and queues it on a single worker thread. That
 * thread posts the file and appends the returned link to mUploadedUrls. submitData joins those
 * links with commas and sends them with the text, the type and, if permitted, the device model;
 * mSelectPath must be filled before uploadImg runs, and the uploads must finish before submitting
 * for the links to be included.
 */
package com.valretro.app.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.BookBean
import com.valretro.app.bean.CommonParams
import com.valretro.app.bean.FeedbackBean
import com.valretro.app.net.CryptoUtil
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.utils.GlideImageLoader
import com.valretro.app.utils.JsonUtil
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.SystemUtil
import com.valretro.app.utils.ToastUtils
import com.valretro.app.R

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class FeedbackEditActivity : BaseActivity() {
    /**
     * Holds the shared ImagePicker instance set up in initView; click lowers its selection limit
     * before each pick.
     */
    var imagePicker: ImagePicker? = null
    /**
     * Points to the temporary file most recently written by uploadImg. Each call overwrites it, so
     * the queued upload keeps its own reference in a local.
     */
    private var outFile: File? = null
    /**
     * Filled by initData under the keys "book" and "comic", each only when that history request
     * returns at least one record.
     */
    private var lastReadNames: MutableMap<String, String> = HashMap()
    /**
     * mSelectPath[i] is drawn in mSlotIds[i], and a long press removes index i from this list and
     * from mUploadedUrls together, so both stay in slot order.
     */
    private var mSelectPath: ArrayList<ImageItem> = ArrayList()

    //上传图片返回链接
    private var mUploadedUrls: ArrayList<String> = ArrayList()

    /**
     * Request code that onActivityResult checks to recognise a reply from the image grid.
     */
    private val REQUEST_IMAGE = 2
    /**
     * A single-thread executor runs the queued uploads one after another, in the order they were
     * submitted.
     */
    private val uploader = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Sent unchanged as the "type" field in submitData; it starts empty.
     */
    var mType: String = ""
    /**
     * Replaced with the type names from getFeedbackType each time that request succeeds.
     */
    var typeList: MutableList<String> = ArrayList()
    /**
     * Slot i shows mSelectPath[i]. setImageLayout indexes 0..2 here, so the list must keep three
     * ids.
     */
    var mSlotIds = mutableListOf(
        R.id.ima_one, R.id.img_two, R.id.img_three
    )

    /**
     * Builds the screen and sets the title. The right-hand text opens the feedback history. Then
     * initView and initData run, in that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_edit_activity)
        findViewById<TextView>(R.id.top_title).text = "意见反馈"
        findViewById<TextView>(R.id.top_right1_text).let {
            it.text = "我的反馈"
            it.visibility = View.VISIBLE
            it.setOnClickListener(MyClick())
        }
        val ed = findViewById<EditText>(R.id.et_describe)
        ed.background = QUtils.getGradientDrawable(
            mActivity, 4, R.color.color_f9
        )

        initView()
        initData()
    }

    /**
     * Receives the clicks routed through MyClick for the image slots, the history link, the back
     * button and submit.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.img_two, R.id.ima_one, R.id.img_three -> {
                // The picker may only add what still fits. For example, with one image already
                // chosen the limit becomes 3 - 1 = 2.
                imagePicker!!.setSelectLimit(3 - mSelectPath.size)
                startActivityForResult(
                    Intent(
                        this, ImageGridActivity::class.java
                    ), REQUEST_IMAGE
                )
            }

            R.id.top_right1_text -> {
                startActivity(
                    Intent(
                        mActivity, OpinionFeedbackActivity::class.java
                    )
                )
            }

            R.id.top_back -> finish()
            R.id.bt_submit -> submitData()
        }
    }

    /**
     * Gives the base class the view with id top_view_state.
     */
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Wires the listeners, configures the picker and attaches the text watcher that drives the
     * counter and the submit button.
     */
    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<ImageView>(R.id.ima_one).setOnClickListener(MyClick())

        val bt = findViewById<TextView>(R.id.bt_submit)
        bt.background = QUtils.getGradientDrawable(
            this, 4, R.color.color_f9
        )
        // setOnClickListener makes the button clickable before any typing, so submitData checks
        // the text again rather than relying on updateSubmitButton.
        bt.setOnClickListener(MyClick())

        imagePicker = ImagePicker.getInstance()
        imagePicker!!.imageLoader = GlideImageLoader()  //设置图片加载器
        imagePicker!!.isShowCamera = false  //显示拍照按钮
        imagePicker!!.isCrop = false        //允许裁剪（单选才有效）
        imagePicker!!.isMultiMode = true    //多选
        imagePicker!!.setSelectLimit(3)     //选中数量限制
        imagePicker!!.style = CropImageView.Style.RECTANGLE //裁剪框的形状
        imagePicker!!.focusWidth = 800      //裁剪框的宽度。单位像素（圆形自带宽高）
        imagePicker!!.focusHeight = 800     //裁剪框的高度。单位像素（圆形自带宽高）
        imagePicker!!.outPutX = 1000//保存文件的宽度。单位像素
        imagePicker!!.outPutY = 1000//保存文件的高度。单位像素

        // Each edit refreshes the character counter and then the button state.
        findViewById<EditText>(R.id.et_describe)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                    // Shows the current length over 200; for example, 57 characters display as
                    // "57/200".
                    findViewById<TextView>(R.id.edit_num).text = "${s!!.length}/200"
                }

                override fun afterTextChanged(s: Editable?) {
                    // 文本状态
                    updateSubmitButton()
                }
            })
    }

    /**
     * True once the description holds at least one character; submitData relies on this check.
     */
    private fun hasText(): Boolean {
        return findViewById<EditText>(R.id.et_describe).text.isNotEmpty()
    }

    /**
     * Starts three independent requests whose failures are ignored. The screen stays usable
     * whether or not they answer.
     */
    private fun initData() {
        RClient.getImpl(mActivity, false).getFeedbackType(mutableMapOf(),
            object : ResponseCallBack<BaseBean<FeedbackBean>>() {
                override fun success(resultBean: BaseBean<FeedbackBean>?) {
                    typeList.clear()
                    resultBean?.list?.forEach { typeList.add(it.name.toString()) }
                }

                override fun fail(msg: String?) {}
            })

        // Page 1 with size 1 asks for only the newest record. The same map is reused for both
        // history requests.
        val map = mutableMapOf<String, Any>().apply {
            put("page", 1)
            put("size", 1)
        }
        RClient.getImpl(mActivity, false).selectStoryRecord(map,
            object : ResponseCallBack<BaseBean<BookBean>>() {
                override fun success(resultBean: BaseBean<BookBean>?) {
                    // Only the first record's name is kept.
                    if (resultBean!!.list!!.isNotEmpty()) {
                        lastReadNames["book"] = resultBean.list!![0].name
                    }
                }

                override fun fail(msg: String?) {}
            })
        RClient.getImpl(mActivity, false).cartoonRecord(map,
            object : ResponseCallBack<BaseBean<BookBean>>() {
                override fun success(resultBean: BaseBean<BookBean>?) {
                    if (resultBean!!.list!!.isNotEmpty()) {
                        lastReadNames["comic"] = resultBean.list!![0].name
                    }
                }

                override fun fail(msg: String?) {}
            })
    }

    /**
     * Builds the request map from the current text and the links uploaded so far. An empty text
     * shows a toast and sends nothing.
     */
    private fun submitData() {
        if (hasText()) {
            val map = mutableMapOf<String, Any>().let {
                it["text"] =
                    findViewById<EditText>(R.id.et_describe).text.toString()
                // Joins the links with commas. For example, ["a", "b"] becomes "a,b", and an empty
                // list leaves "".
                var imgUrl = ""
                mUploadedUrls.forEach { s ->
                    imgUrl = if (imgUrl == "") {
                        s
                    } else {
                        "$imgUrl,$s"
                    }
                    Logger.i("feedbackeditActivity", "当前图片 $s")
                }
                it["pics"] =
                    imgUrl
                Logger.i("feedbackeditActivity", "---------------------------------------")
                Logger.i("feedbackeditActivity", "当前图片数量 " + mUploadedUrls.size)
                for (s in mUploadedUrls) {
                    Logger.i("feedbackeditActivity", "当前图片 $s")
                }
                // The device model is added only when READ_PHONE_STATE is granted; otherwise the
                // "phone" key is omitted.
                if (getPackageManager().checkPermission(
                        Manifest.permission.READ_PHONE_STATE, packageName
                    ) == PERMISSION_GRANTED
                ) {
                    it["phone"] = SystemUtil.getSystemModel()
                        .toString()
                }
                it["type"] = mType
                return@let it
            }
            RClient.getImpl(mActivity)
                .addFeedback(map, object : ResponseCallBack<FeedbackBean>() {
                    // On success the activity returns RESULT_OK to its caller and closes.
                    override fun success(resultBean: FeedbackBean?) {
                        ToastUtils.showMessage(mActivity, "提交反馈成功")
                        setResult(RESULT_OK)
                        finish()
                    }

                    override fun fail(msg: String?) {
                        ToastUtils.showMessage(mActivity, msg.toString())
                        println("报错了")
                    }

                })
        } else {
            ToastUtils.showMessage(mActivity, "信息不完善！")
        }
    }

    /**
     * Gives the submit button the theme colour and makes it clickable when there is text.
     * Otherwise it is greyed and unclickable, although submitData still checks the text itself.
     */
    fun updateSubmitButton() {
        val ed = findViewById<EditText>(R.id.et_describe)
        if (ed.text.isNotEmpty()) {
            findViewById<TextView>(R.id.bt_submit).let {
                it.background =
                    QUtils.getGradientDrawable(
                        this,
                        4,
                        R.color.theme_color
                    )
                it.isClickable = true
                it.setTextColor(getColor(R.color.white))
            }
        } else {
            findViewById<TextView>(R.id.bt_submit).let {
                it.background =
                    QUtils.getGradientDrawable(
                        this,
                        4,
                        R.color.color_f9
                    )
                it.isClickable = false
                it.setTextColor(getColor(R.color.color_99))
            }
        }
    }

    /**
     * Handles the image grid's reply. It adds the picked items, redraws the slots and queues one
     * upload per item.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(
            requestCode, resultCode, data
        )
        if (requestCode == REQUEST_IMAGE && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            try {
                // A missing intent or a failed cast falls into the catch below and shows a toast.
                val picked = data!!.getSerializableExtra(
                        ImagePicker.EXTRA_RESULT_ITEMS
                    ) as ArrayList<ImageItem>
                // The items are added and drawn before any upload starts, so the slots fill at
                // once while the links arrive later.
                mSelectPath.addAll(picked)
                setImageLayout()

                // Each new pick is uploaded in order; its link is appended when the reply comes.
                picked.forEach {
                    val uri = Uri.parse(
                        "file://" + it.path
                    )
                    // The index is used only in uploadImg's log line; the link itself is appended
                    // wherever the reply lands in mUploadedUrls.
                    uploadImg(uri, mSelectPath.indexOf(it))
                }
            } catch (e: Exception) {
                ToastUtils.showMessage(mActivity, "上传图片异常")
            }
        }
    }

    /**
     * Redraws all three slots from mSelectPath. Filled slots get a long press that removes their
     * image. The first free slot gets the add icon and the pick click.
     */
    fun setImageLayout() {
        // All three slots are cleared first so a removed image does not stay drawn and an emptied
        // slot keeps no long-press removal for an index that is gone.
        for (i in 0..2) {
            findViewById<ImageView>(mSlotIds[i]).setImageDrawable(
                null
            )
            findViewById<ImageView>(mSlotIds[i]).setOnLongClickListener(null)
        }
        // The counter shows the number of selected images over 3; for example, two images give
        // "2/3".
        val size = mSelectPath.size
        val uploadImgList = mutableListOf<String>()
        findViewById<TextView>(R.id.tv_img_num).text = "$size/3"
        // Each filled slot captures its own index it, which the long press later removes.
        repeat(mSelectPath.size) {
            uploadImgList.add(mSelectPath[it].path)
            findViewById<ImageView>(mSlotIds[it]).let { imageView ->
                QUtils.loadImage(imageView, mSelectPath[it].path)
                imageView.setOnLongClickListener(object :
                    View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        ToastUtils.showMessage(mActivity, "移除图片")
                        mSelectPath.removeAt(it)
                        // An upload may still be pending, leaving mUploadedUrls shorter than
                        // mSelectPath; the guard avoids removing past its end.
                        if (it < mUploadedUrls.size) mUploadedUrls.removeAt(it)
                        setImageLayout()
                        return true
                    }
                })
                // A filled slot loses its click, so tapping an existing image does not open the
                // picker.
                imageView.setOnClickListener(null)
            }
        }
        // With three images there is no empty slot, and this guard keeps mSlotIds[size] within
        // 0..2.
        if (size < 3) {
            findViewById<ImageView>(mSlotIds[size]).let {
                it.setImageDrawable(
                    mActivity.getDrawable(R.mipmap.icon_feedback_add)
                )
                it.setOnClickListener(MyClick())
            }
        }
    }

    /**
     * Reads the image through the content resolver, decodes and compresses it, and writes it to a
     * new random file. All of this happens on the calling thread before the network part is
     * queued.
     */
    fun uploadImg(uri: Uri, imgIndex: Int = 0) {
        Logger.i("UserInfoActivity", "$imgIndex 上传地址: $uri")
        var bis: BufferedInputStream? = null
        var fos: FileOutputStream? = null
        try {
            bis = BufferedInputStream(
                contentResolver.openInputStream(uri)
            )
            var bm = BitmapFactory.decodeStream(bis)

            // The decoded bitmap is replaced by QUtils' compressed version before writing.
            bm = QUtils.compressImage(bm)
            outFile = QUtils.getRandomFile()

            fos = FileOutputStream(outFile)
            // The image is re-encoded as PNG, where Android ignores the quality value 100 because
            // the format is lossless.
            //压缩模式，压缩质量，输出
            bm.compress(
                Bitmap.CompressFormat.PNG, 100, fos
            )
            fos.flush()

            // OkHttp's execute blocks, and Android forbids network calls on the main thread, hence
            // the worker thread; one at a time, so the links come back in slot order.
            val file = outFile!!
            // Runs on the upload thread. It builds a multipart form, posts it and handles the
            // reply, reporting any error through a toast on the UI thread.
            uploader.execute { try {
                val client = RClient.client
                val builder: MultipartBody.Builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                // The common parameters are added as plain form fields, each turned into a string,
                // before the file part.
                val params: Map<String, Any> = CommonParams().params()
                for (key in params.keys) builder.addFormDataPart(
                    key, params[key].toString()
                )

                // 文件上传
                var builders = JsonUtil.addImageFile(
                    file, builder
                )

                val body = builders.build()

                val httpUrl: String =
                    "https://backend.example/index.php" + "/apiv1/feedback/uppic"

                val request = Request.Builder().url(httpUrl).post(body).build()
                val response = client.newCall(request).execute()
                val jsonObj = JSONObject(response.body!!.string())
                // Only code 1 counts as success. The "data" value is decrypted with CryptoUtil
                // using mode 1 and parsed, and its "pic_path" is taken as the image link.
                if (jsonObj.get("code") == 1) {
                    val dataJson = CryptoUtil.decrypt(
                        jsonObj.get(
                            "data"
                        ).toString(), 1
                    )
                    Logger.i("UserInfoActivity", "上传结果$dataJson")
                    val dataJsonObject = JSONObject(dataJson)
                    // The link is appended on the upload thread, then the slots are redrawn on the
                    // UI thread.
                    mUploadedUrls.add(dataJsonObject.get("pic_path").toString())
                    runOnUiThread {
                        setImageLayout()
                    }
                } else runOnUiThread { ToastUtils.showMessage(mActivity, "上传图片异常") }
            } catch (e: Exception) {
                runOnUiThread { ToastUtils.showMessage(mActivity, "上传图片异常") }
            } }
        } catch (e: IOException) {
            e.printStackTrace()
            ToastUtils.showMessage(mActivity, "上传图片异常")
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
