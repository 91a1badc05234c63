/*
 * Lets the signed-in user edit their nickname, sex and avatar, reading current values from
 * QUtils.getUser() and redrawing them through changeUserData after each change. Name edits open
 * UpdateUserNameActivity, and its OK result triggers a refresh. A sex change is sent through
 * RClient and written into the cached user on success. An avatar goes from the ImagePicker grid or
 * the system gallery to ClipImageActivity; once cropped, it is re-encoded to a local file and
 * uploaded as multipart on a background thread, and setResult(RESULT_OK) tells the caller that the
 * name or avatar changed.
 */
package com.valretro.app.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import com.valretro.app.R
import com.valretro.app.bean.User
import com.valretro.app.bean.CommonParams
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.CircleImageView
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.GlideImageLoader
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.CatchUtils
import com.valretro.app.net.CryptoUtil
import com.valretro.app.utils.ToastUtils
import com.valretro.app.utils.JsonUtil

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class UserUpdateDataActivity : BaseActivity() {
    /**
     * Request codes for the picker grid and the nickname screen. The gallery chooser and the crop
     * screen use the literal codes 0x7d7 and 0x7da, and all four must stay distinct because
     * onActivityResult tells results apart only by code.
     */
    private var REQUEST_CODE_SELECT = 1002
    private var REQUEST_CODE_UPDATE_NAME = 1003
    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    var imagePicker: ImagePicker? = null
    /**
     * tempFile is saved in onSaveInstanceState and restored in createCameraTempFile so it survives
     * recreation. outFile is the re-encoded avatar written by uploadImg and read by its upload
     * thread.
     */
    private var tempFile: File? = null
    private var outFile: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_edit_data)
        findViewById<TextView>(R.id.top_title).text = "编辑资料"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_iconTip).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.name_hint).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_sex).setOnClickListener(MyClick())
        changeUserData()
        createCameraTempFile(savedInstanceState)
    }

    /**
     * Callers update QUtils.getUser() first and then call this to redraw the name, avatar and sex
     * label. Sex 1 and 2 get their own labels, and any other value, such as 0 or 3, shows the
     * third label.
     */
    private fun changeUserData() {
        findViewById<TextView>(R.id.tv_username).text = QUtils.getUser().nickname
        QUtils.loadImage(findViewById<CircleImageView>(R.id.userInfo_iv_icon), QUtils.getUser().pic, CircleCrop())
        findViewById<TextView>(R.id.tv_sex_hint).text = when (QUtils.getUser().sex) {
            1 -> "男"
            2 -> "女"
            else -> "保密"
        }

    }

    @SuppressLint("IntentReset")
    override fun click(v: View?, arg: Int) {
        // Each branch matches a view that onCreate wires to MyClick.
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.name_hint -> startActivityForResult(Intent(mActivity, UpdateUserNameActivity::class.java), REQUEST_CODE_UPDATE_NAME)
            R.id.tv_sex -> GetDialog.sexChangeDialog(mActivity, object : GetDialog.OnClick {
                override fun click(position: Int) {
                    updateSex(position)
                }
            })
            R.id.userInfo_tv_iconTip -> {
                // All five permissions must be granted before the avatar dialog opens. If any one
                // is missing, the permission hint dialog is shown instead.
                val permission = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,/*写文件*/
                    Manifest.permission.READ_EXTERNAL_STORAGE,/*读文件*/
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                val missingPermissions: MutableList<String> = ArrayList()
                for (value in permission) {
                    val pi = ContextCompat.checkSelfPermission(this, value)
                    if (pi != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(value)
                    }
                }
                if (missingPermissions.size == 0) {//已经动态权限
                    GetDialog.iconChangeDialog(mActivity, object : GetDialog.OnClick {
                        override fun click(position: Int) {
                            // Position 1 opens ImageGridActivity with TAKE set, and its items come
                            // back under REQUEST_CODE_SELECT. Any other position opens the gallery
                            // chooser, whose pick comes back under 0x7d7.
                            if (position == 1) {
                                val intent = Intent(mActivity, ImageGridActivity::class.java)
                                intent.putExtra("TAKE", true) // 是否是直接打开相机
                                startActivityForResult(intent, REQUEST_CODE_SELECT)
                            } else {
                                val intent =
                                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                startActivityForResult(
                                    Intent.createChooser(intent, "请选择图片"),
                                    0x7d7
                                )
                            }
                        }
                    })
                } else {// 需要动态申请准线
                    GetDialog.getUserPermissionHint(mActivity, object : GetDialog.OnClick {
                        override fun click(position: Int) {
                            // missingPermissions was filled when the icon was tapped, so only the
                            // permissions missing at that moment are requested.
                            if (missingPermissions.size != 0) {
                                ActivityCompat.requestPermissions(
                                    mActivity,
                                    missingPermissions.toTypedArray(),
                                    123
                                )
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Creates the directory with mkdirs if it is absent and returns the path unchanged. An empty
     * path returns an empty string without touching the file system. The mkdirs result is not
     * checked, so the path is returned even if creation failed.
     */
    private fun checkDirPath(dirPath: String): String {
        if (TextUtils.isEmpty(dirPath)) {
            return ""
        }
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dirPath
    }

    private fun createCameraTempFile(savedInstanceState: Bundle?) {
        // On recreation, the saved File is restored so the earlier name is kept. Otherwise a name
        // such as 1700000000000.jpg is built from the current milliseconds under the external
        // storage root's image folder.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempFile")) {
            tempFile = savedInstanceState.getSerializable("tempFile") as File?
        } else {
            val parent = checkDirPath("" + Environment.getExternalStorageDirectory().path + "/image/")
            val fileName: String = System.currentTimeMillis().toString() + ".jpg"
            tempFile = File(parent, fileName)
        }
        // Sets up the picker used by ImageGridActivity with no camera tile, no built-in crop and
        // up to 3 selections. Cropping is instead done by ClipImageActivity after the result
        // returns.
        imagePicker = ImagePicker.getInstance()
        imagePicker!!.setImageLoader(GlideImageLoader())   //设置图片加载器
        imagePicker!!.setShowCamera(false)                         //显示拍照按钮
        imagePicker!!.setCrop(false)                         //允许裁剪（单选才有效）
        imagePicker!!.setSaveRectangle(true)               //是否按矩形区域保存
        imagePicker!!.setSelectLimit(3)                          //选中数量限制
        imagePicker!!.setStyle(CropImageView.Style.RECTANGLE)                        //裁剪框的形状
        imagePicker!!.setFocusWidth(800)                           //裁剪框宽度。单位像素（圆形自动取宽高最小值）
        imagePicker!!.setFocusHeight(800)                          //裁剪框高度。单位像素（圆形自动取宽高最小值）
        imagePicker!!.setOutPutX(1000)                         //保存文件的宽度。单位像素
        imagePicker!!.setOutPutY(1000)                         //保存文件的高度。单位像素
    }

    /**
     * Uses the same "tempFile" key that createCameraTempFile reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("tempFile", tempFile)
    }

    /**
     * 跳转裁剪头像
     *
     * @param uri
     */
    fun gotoClipActivity(uri: Uri?) {
        // A null uri, for example when a pick returned no data, does nothing.
        if (uri == null) {
            return
        }
        val intent = Intent()
        intent.setClass(mActivity, ClipImageActivity::class.java)
        // The crop screen's result returns under 0x7da with the cropped image's uri in data, which
        // onActivityResult passes to uploadImg.
        intent.putExtra("type", 1)
        intent.data = uri
        startActivityForResult(intent, 0x7da)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x7d7) {   //选择本地图片返回
                // This is the gallery path: pick, then crop under 0x7da, then upload.
                gotoClipActivity(data!!.data)
            } else if (requestCode == 0x7da) {  //剪切完成返回
                val uri = data!!.data ?: return
                uploadImg(uri)
            }else if(requestCode==REQUEST_CODE_UPDATE_NAME){
                // The name screen has already updated the cached user, so this only passes the
                // change flag up to the caller and redraws the name.
                setResult(Activity.RESULT_OK)
                findViewById<TextView>(R.id.tv_username).text=QUtils.getUser().nickname
            }
        } else if (requestCode == REQUEST_CODE_SELECT) { //选择图片返回
            val images = data?.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>? ?: return
            Logger.i("", images.toString())
            if (images.size > 0) {
                var uri = Uri.parse("file://" + images[0].path)
                gotoClipActivity(uri)
            }

        }
    }

    /**
     * The dialog position is sent as the sex value. Only on success is the cached user changed and
     * the view redrawn, so a failure keeps the old label and shows the server message.
     */
    fun updateSex(sex:Int){
        val  params:MutableMap<String,Any> = mutableMapOf()
        params["sex"]=sex
        RClient.getImpl(mActivity).getUserSex(params,object: ResponseCallBack<User>(){
            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity,msg.toString())
            }
            override fun success(resultBean: User?) {
                QUtils.getUser().sex=sex
                changeUserData()
            }

        })
    }

    /**
     * Decoding, compression and writing outFile happen on the calling thread. The upload runs on a
     * new Thread that reads outFile, which is why the flush comes before start().
     */
    fun uploadImg(uri: Uri) {

        var bis: BufferedInputStream? = null
        var fos: FileOutputStream? = null
        try {
            bis =
                BufferedInputStream(contentResolver.openInputStream(uri))
            val bitmap = BitmapFactory.decodeStream(bis)
            val bitmap100 = QUtils.compressImage(bitmap)//压缩图片

            outFile = QUtils.getRandomFile()
            fos = FileOutputStream(outFile)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap100.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            Thread(object : Runnable {
                override fun run() {
                    val client = RClient.client
                    //设置 表单类型
                    val builder: MultipartBody.Builder = MultipartBody.Builder()
                    builder.setType(MultipartBody.FORM)
                    // Each entry from CommonParams().params() is sent as a text part, its value converted with
                    // toString().
                    val params: MutableMap<String, Any> = CommonParams().params()
                    val set: Set<String> = params.keys
                    for (key in set) {
                        // 遍历key
                        val value = params[key].toString()
                        builder.addFormDataPart(key, value)
                    }
                    val fBuilder: MultipartBody.Builder =
                        JsonUtil.addImageFile(outFile, builder)//将本地图片添加到multipart的body中
                    val requestBody: RequestBody = fBuilder.build()
                    val request = Request.Builder()//创建Request 对象。
                        .url("https://app-backend.example/index.php/apiv1/user/uppic")//添加地址
                        .post(requestBody)
                        .build()
                    // execute() blocks the worker thread. Any exception while calling, reading or
                    // parsing is logged and ends the thread without telling the user.
                    val postResult = try {
                        JSONObject(client.newCall(request).execute().body!!.string())
                    } catch (e: Exception) {
                        Logger.i("UserInfoActivity", "上传失败$e")
                        return
                    }
                    Logger.i("UserInfoActivity", "上传结果$postResult")
                    // Only a code equal to the Int 1 counts as success. The data field is passed
                    // through CryptoUtil.decrypt with argument 1, and its pic_path becomes the new
                    // avatar.
                    if (postResult["code"] == 1) {
                        val pic = JSONObject(CryptoUtil.decrypt(postResult.get("data").toString(), 1)).get("pic_path").toString()
                        // The cached user and the views are changed only on the UI thread.
                        // CatchUtils.login receives the updated user, and RESULT_OK tells the
                        // caller that the avatar changed.
                        runOnUiThread {
                            QUtils.getUser().pic = pic
                            CatchUtils.login(QUtils.getUser())
                            setResult(Activity.RESULT_OK)
                            changeUserData()
                        }
                    }
                }
            }).start()
            // The streams are closed again in finally, each in its own try so that a failure
            // closing one does not skip the other.
            bis.close()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (bis != null) bis.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (fos != null) fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


}
