/*
 * Screen for writing and publishing a forum post with a title, content, one tag chosen from labels
 * loaded from the server, and up to nine images. onCreate builds the header publish button, the
 * three-column image grid adapter, the content counter and the tag request. Images come from
 * PictureSelector, and the nested Luban-based engine compresses them by filling compressPath on
 * the same LocalMedia objects. Publishing validates the fields, then addPosts picks the multipart
 * or the plain endpoint. On success it finishes and signals the "community" handler. Both back
 * paths go through showTipsPop, which asks before discarding typed text.
 */
package com.valretro.app.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.donkingliang.labels.LabelsView
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.engine.CompressEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.DensityUtil
import com.lxj.xpopup.XPopup
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsTagsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.TipsPopup
import com.valretro.app.ui.view.select_pic.FullyGridLayoutManager
import com.valretro.app.ui.view.select_pic.GridImageAdapter
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.GlideEngine

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import top.zibin.luban.OnNewCompressListener
import top.zibin.luban.Luban

///发表帖子
@SuppressLint("SetTextI18n")
class AddPostsActivity : BaseActivity() {


    //数据
    private var selectList: MutableList<LocalMedia> = mutableListOf()
    /**
     * Built in onCreate from selectList with selectMax set to 9. The picker callback replaces its
     * data list in place.
     */
    var mAdapter: GridImageAdapter? = null
    //帖子分类标签
    var postsTagsDatas : List<PostsTagsBean>? = null




    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Only the header publish button is handled. Title is checked before content, and each empty
     * field shows a toast and returns, so no request is sent.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.valretro.app.R.id.top_right1_text->{

                //验证标题
                val title = findViewById<EditText>(R.id.ed_title)
                // isEmpty checks the raw text, so a title made only of spaces passes.
                if (title.text.toString().isEmpty()){
                    ToastUtils.showMessage(mActivity,"请输入标题")
                    return
                }

                //验证内容
                val content = findViewById<EditText>(R.id.ed_content)
                if (content.text.toString().isEmpty()){
                    ToastUtils.showMessage(mActivity,"请输入内容")
                    return
                }

                //调接口
                val labelsView = findViewById<LabelsView>(R.id.labels_view)
                // The first selected index picks the tag id; with none selected no tag id is sent
                // and the server asks for one.
                val tagID = labelsView.selectLabels.firstOrNull()?.let { postsTagsDatas!![it].id } ?: ""

                // The image list passed here decides which endpoint addPosts uses.
                addPosts(tagID ,title.text.toString(), content.text.toString(), selectList )
            }




        }

    }

    //发布帖子
    private fun addPosts(cid:String, name:String, text:String, list: List<LocalMedia> ) {
        // The same three form fields go to both endpoints, and images travel only as multipart
        // parts.
        val params = mutableMapOf<String, Any>()
        params["cid"] = cid
        params["name"] = name
        params["text"] = text

        // list is a non-null type, so this is just an emptiness check: three images go to
        // bbsAddHasImg, zero images go to bbsAdd.
        if (!list.isNullOrEmpty()){
            // filesToMultipartBodyParts returns null only for null input, and list is non-null
            // here, so the !! holds.
            RClient.getImpl(mActivity!!).bbsAddHasImg(params,filesToMultipartBodyParts(list)!!, object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!,"发布成功")
                    // The activity finishes first. Message 3005 is sent only if some code has put
                    // a handler under "community" in QUtils.handlers.
                    finish()
                    if (QUtils.handlers["community"]!=null){
                        val communityHandler = QUtils.handlers["community"]
                        communityHandler!!.sendEmptyMessage(3005)
                    }
                }
            })

        }else {
            // Same callbacks as the image branch, without any file parts.
            RClient.getImpl(mActivity!!).bbsAdd(params, object : ResponseCallBack<Any>() {
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(mActivity!!, msg.toString())
                }
                override fun success(resultBean: Any?) {
                    ToastUtils.showMessage(mActivity!!,"发布成功")
                    finish()
                    if (QUtils.handlers["community"]!=null){
                        val communityHandler = QUtils.handlers["community"]
                        communityHandler!!.sendEmptyMessage(3005)
                    }
                }
            })
        }





    }

    // 将 File 转换为 MultipartBody.Part
   private fun filesToMultipartBodyParts(imageFiles: List<LocalMedia>?): List<MultipartBody.Part>? {
        // A null list gives null rather than an empty list.
        if(imageFiles == null){
            return null
        }

        val parts = ArrayList<MultipartBody.Part>(imageFiles.size)
        for (i in imageFiles.indices) {
            // A compressed copy is preferred; realPath is used when compression never set
            // compressPath, for example after a Luban error.
            val path  = if (imageFiles[i].compressPath==null) imageFiles[i].realPath else imageFiles[i].compressPath ///可能路径为空
            val file = File(path)
            Logger.i("11111",file.length().toString())
            val requestBody = file.asRequestBody("image/*".toMediaType())
            // Field names are numbered from 1: three images become file1, file2 and file3.
            val part = MultipartBody.Part.createFormData("file${i+1}", file.name, requestBody)
            parts.add(part)
        }
        return parts
    }


    ///获取标签
    private fun getTagsData(){
        // The tag request sends no parameters.
        val params = mutableMapOf<String, Any>()
        RClient.getImpl(mActivity!!).bbsTags(params, object : ResponseCallBack<BaseBean<PostsTagsBean>?>() {
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity!!, msg.toString())
            }

            override fun success(resultBean: BaseBean<PostsTagsBean>?) {

                if (resultBean != null) {
                    postsTagsDatas = resultBean.list
                    if (postsTagsDatas!!.size > 0){
                        val labelsView = findViewById<LabelsView>(R.id.labels_view)
                        // Each label shows the tag name. Its position is what the publish click
                        // later uses to index postsTagsDatas.
                        labelsView.setLabels(postsTagsDatas) { _, _, data -> data.name }
                    }
                }

            }
        })

    }

    //选择图片
    private fun gotoChoosePhoto() {
        // Gallery of images only, multiple choice, at most 9. The current selectList is
        // preselected and each pick is run through ImageCompressEngine.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setSelectionMode(SelectModeConfig.MULTIPLE)
            .setMaxSelectNum(9)
            .setImageEngine(GlideEngine.createGlideEngine())
            .isPreviewImage(true)  // 预览
            .setCompressEngine(ImageCompressEngine()) // 压缩
            .setSelectedData(selectList) // 设置已选择的数据
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    var isShowAddItem = false
                    val size = result!!.size

                    // The flag is set only when the new result reaches selectMax. Example: old
                    // data of 4 and a new result of 9 removes 5 rows starting at 0.
                    if (size == mAdapter!!.selectMax) {
                        isShowAddItem = true
                    }
                    mAdapter!!.notifyItemRangeRemoved(0, if (isShowAddItem) mAdapter!!.data.size + 1 else mAdapter!!.data.size)
                    // The list is cleared and refilled in place, then result.size rows are
                    // reported as inserted from position 0.
                    mAdapter!!.data.clear()
                    mAdapter!!.data.addAll(result)
                    mAdapter!!.notifyItemRangeInserted(0, result.size)
                }

                // Cancelling leaves the current selection untouched.
                override fun onCancel() {

                }
            })
    }





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_posts)

        //标题
        findViewById<TextView>(R.id.top_title).text = "发布帖子"
        //右侧文字按钮
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_right1_text).text = "立即发布"

        //点击
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())


        //照片选择适配器
        val manager = FullyGridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.pic_rv).layoutManager = manager
        findViewById<RecyclerView>(R.id.pic_rv).addItemDecoration(GridSpacingItemDecoration(3, DensityUtil.dip2px(this, 8f), false))
        // Restoring below clears and refills selectList rather than reassigning it, so the object
        // already passed to the adapter stays the one the picker and addPosts use.
        mAdapter = GridImageAdapter(mActivity, selectList)
        //设置回显数据
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList<LocalMedia>("selectorList") != null) {
            selectList.clear()
            selectList.addAll(
                savedInstanceState.getParcelableArrayList<LocalMedia>("selectorList")!!)
        }
        // Matches setMaxSelectNum(9) in gotoChoosePhoto.
        mAdapter?.selectMax = 9
        findViewById<RecyclerView>(R.id.pic_rv).adapter = mAdapter


        //内容响应
        findViewById<EditText>(R.id.ed_content)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
                override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
                // The counter updates only for non-empty text of at most 300 characters. At 301
                // characters a toast shows and the counter keeps its last value; the watcher does
                // not cut the text. Clearing the field also leaves the old count.
                override fun afterTextChanged(arg0: Editable) {
                    val tmpMsg: String = arg0.toString()
                    if (!TextUtils.isEmpty(tmpMsg)) {
                        if (tmpMsg.length > 300) {
                            ToastUtils.showMessage(mActivity, "不能超过300个字符")
                            return
                        }
                        findViewById<TextView>(R.id.tv_num).text =  arg0.toString().length.toString() + "/" + 300
                    }
                }
            })


        // Labels appear only after this request succeeds, and until then postsTagsDatas stays
        // null.
        getTagsData() //获取分类标签数据


        // openPicture opens the picker. Tapping an image previews the adapter data starting at
        // that position.
        mAdapter!!.setOnItemClickListener(object : GridImageAdapter.OnItemClickListener {
            override fun openPicture() {
                //打开相册
                gotoChoosePhoto()
            }

            override fun onItemClick(v: View?, position: Int) {
                //预览
                PictureSelector.create(mActivity)
                    .openPreview()
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .startActivityPreview(position, false, mAdapter!!.data)
            }

        })




    }

    /**
     * The system back press and the back key below both go through showTipsPop.
     */
    override fun onBackPressed() {
        showTipsPop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only the first key event is handled, so holding back does not stack popups.
                // Returning true keeps super from also finishing.
                if (event!!.repeatCount == 0) {
                    showTipsPop()
                    return true
                }
            }
            else -> {}
        }
        return super.onKeyDown(keyCode, event)
    }

    //提示
    fun showTipsPop(){
        //验证标题
        val title = findViewById<EditText>(R.id.ed_title)

        //验证内容
        val content = findViewById<EditText>(R.id.ed_content)

        // `or` evaluates both sides. Text in either field triggers the prompt, but selected images
        // alone do not.
        if ((title.text.toString().isNotEmpty()) or  (content.text.toString().isNotEmpty())){
            // Only clickConfirm is handled, and it finishes the activity.
            val popup = TipsPopup(mActivity, "", "退出后，内容将被清空", "继续编辑", "退出"    ,
                object : TipsPopup.OnClickListener {
                    override fun clickConfirm() {
                        finish()
                    }

                })
            // The popup is destroyed when dismissed and cannot be dragged away.
            XPopup.Builder(this)
                .isDestroyOnDismiss(true)
                .enableDrag(false)
                .asCustom(popup)
                .show()
        }else{
            // With both fields empty, the screen closes without asking.
            finish()
        }


    }

    /**
     * 压缩图片
     */
    private class ImageCompressEngine : CompressEngine {
        /**
         * Each source path becomes a Uri: content or http paths are parsed as-is, and other paths
         * are wrapped as file URIs.
         */
        override fun onStartCompress(
            context: Context,
            source: ArrayList<LocalMedia>,
            call: OnCallbackListener<ArrayList<LocalMedia>>
        ) {
            val compress: MutableList<Uri> = ArrayList()

            for (i in source.indices) {
                val media = source[i]
                val srcPath = media.availablePath
                compress.add(
                    if (PictureMimeType.isContent(srcPath)
                        || PictureMimeType.isHasHttp(srcPath)
                    )
                        Uri.parse(srcPath)
                    else
                        Uri.fromFile(File(srcPath)))
            }
            // With no sources, no Luban callback would ever arrive, so the original list is
            // returned at once.
            if (compress.isEmpty()) {
                call.onCall(source)
                return
            }

            // Luban leaves files under 100 KB uncompressed, and the filter skips GIFs.
            Luban.with(context).load(compress).ignoreBy(100)
                .filter { path -> !PictureMimeType.isUrlHasGif(path) }
                .setRenameListener { filePath ->
                    val indexOf = filePath.lastIndexOf(".")
                    // The output name keeps the source extension or defaults to .jpg, e.g.
                    // "x/a.png" becomes "<millis>.png".
                    val postfix = if (indexOf != -1) filePath.substring(indexOf) else ".jpg"
                    System.currentTimeMillis().toString() + postfix
                }
                .setCompressListener(object : OnNewCompressListener {
                    // Counts both successes and errors. Example: three images with one error call
                    // onCall after the third callback, and the failed one keeps no compressPath.
                    private var finished = 0

                    override fun onStart() {}

                    override fun onSuccess(srcPath: String?, compressFile: File?) {
                        for (media in source) {
                            // Media are matched by availablePath. A null compressFile leaves the
                            // item unmarked.
                            if (media.availablePath == srcPath && compressFile != null) {
                                media.isCompressed = true
                                media.compressPath = compressFile.absolutePath
                            }
                        }
                        onFinish()
                    }

                    override fun onError(srcPath: String?, e: Throwable?) {
                        onFinish()
                    }

                    // 全部处理完后回调原列表
                    private fun onFinish() {
                        finished++
                        if (finished == source.size) {
                            // The same mutated source list is handed back to the picker.
                            call.onCall(source)
                        }
                    }
                }).launch()

        }


    }
}
