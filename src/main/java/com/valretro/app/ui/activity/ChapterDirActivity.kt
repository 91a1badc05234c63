/*
 * Shows a book's chapter list. The caller passes the book as "book", plus "type" and a
 * starting-order flag "state". If the book arrives with no chapters, the screen fetches them from
 * the server. onCreate reads the extras, may start getChapterData, then calls initView, which
 * builds the RecyclerView and the adapter that both initView and the fetch callback fill. The sort
 * label's text doubles as the current order state. Tapping a locked chapter offers login or VIP
 * through a dialog, and a RESULT_OK return from either screen reloads the chapters.
 */
package com.valretro.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.valretro.app.R
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.Book
import com.valretro.app.bean.Chapter
import com.valretro.app.inf.OnRecyclerViewIndexClick
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.other.LinearLayoutDecoration
import com.valretro.app.ui.adapter.ChapterAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.GetDialog
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_chapter_dir.*

class ChapterDirActivity:BaseActivity() {

    private var mBook:Book?=null
    private var mType:String=""
    private var adapter:ChapterAdapter?=null
    // True shows the 顺序 label; false makes each list load call adapter setSort once and shows the
    // 倒序 label.
    private var listType:Boolean=true
    private var mChapter:List<Chapter>?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_dir)

        mBook= this.intent.getSerializableExtra("book") as Book


        mType=intent.getStringExtra("type")!!


        // Defaults to true when the caller passes no "state" extra.
        listType=intent.getBooleanExtra("state",true)
        println(" listType 顺序 $listType")

        if (mBook==null){
            finish()
            return
        }

        // The request starts before initView, but its success callback uses adapter!!, which
        // initView creates right after this.
        if (mBook!!.listChapter!!.size==0){
            getChapterData()
        }

        initView()

    }


    fun getChapterData(){
        val map= mutableMapOf<String, Any>()
        // The server request carries the book id and the screen's type string.
        map["id"] = mBook!!.id
        map["type"] = mType

        RClient.getImpl(mActivity, true).bookDir(map,object : ResponseCallBack<BaseBean<Chapter>>(){

            override fun success(resultBean: BaseBean<Chapter>?) {

                // The fetched list replaces the book's chapters; a null list leaves the adapter
                // and the count text untouched.
                mBook!!.listChapter=resultBean!!.list


                if (mBook!!.listChapter!=null) {
                    adapter!!.setList(mBook!!.listChapter)
                    chapter_tv_sum.text = getString(R.string.chapter_dir, mBook!!.listChapter!!.size)

                    // setSort runs after setList so a freshly loaded list starts in the order that
                    // listType asks for.
                    if (!listType){
                        adapter!!.setSort()
                    }
                    chapter_tv_sort.text=if (listType) "顺序" else "倒序"


                }
            }

            override fun fail(msg: String?) {

            }
        })
    }



    override fun getStateView(): View? {
        return top_view_state
    }


    private fun initView(){




        top_title.text=mBook!!.name

        top_back.setOnClickListener(MyClick())
        chapter_layout_sort.setOnClickListener(MyClick())



        // Shows the count the book arrived with, so an empty book reads 0 until the fetch callback
        // rewrites it.
        chapter_tv_sum.text = getString(R.string.chapter_dir, mBook!!.listChapter!!.size)
        // The adapter starts with a null list; items arrive via setList below or in
        // getChapterData's callback.
        adapter= ChapterAdapter(this, null, itemClick)
        val manager= LinearLayoutManager(this)
        manager.orientation= LinearLayoutManager.VERTICAL
        // Spacing of 5 dp between rows, converted to pixels.
        chapter_rv.addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 5f), true))
        chapter_rv.layoutManager=manager
        chapter_rv.adapter=adapter


        // Fills the list here only when the book arrived with chapters; otherwise getChapterData's
        // callback does it.
        if (mBook!!.listChapter!!.size!=0){
            adapter!!.setList(mBook!!.listChapter)
            if (!listType){
                adapter!!.setSort()
            }
            chapter_tv_sort.text=if (listType) "顺序" else "倒序"
        }

    }



    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            com.valretro.app.R.id.top_back->{
                this.finish()
            }
            com.valretro.app.R.id.chapter_layout_sort->{

                // The label text is the only record of the current order: each tap flips the text
                // and its icon and calls setSort once.
                if (chapter_tv_sort.text.toString()=="顺序"){
                    chapter_tv_sort.text="倒序"
                    chapter_tv_sort.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_chapter_fall),null,null,null)
                }else{
                    chapter_tv_sort.text="顺序"
                    chapter_tv_sort.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_chapter_just),null,null,null)
                }
                adapter!!.setSort()

            }
        }

    }





    // The adapter reports a chapter the reader can't open: type -1 asks for login, type 1 asks for
    // VIP, and any other type does nothing.
    private val itemClick=object :OnRecyclerViewIndexClick{
        override fun click(index: Int, type: Int) {
            when(type){
                -1->{
                    chapterState(1,index)
                }
                1->{
                    chapterState(2,index)
                }
            }

        }
    }



    // State 1 gives the login prompt and state 2 the VIP prompt. Any other state skips the dialog
    // and returns true, so false means a prompt was shown. index is not read.
    private fun chapterState(usersState: Int,index: Int):Boolean{
        var title=""
        var msg=""
        var bol=false
        when(usersState){
            1->{
                title="是否登录"
                msg="你还未登录，是否立即登录"

            }

            2->{
                title="是否开通VIP"
                msg="章节需要开通VIP才能阅读"

            }

            else->{
                bol=true
            }
        }



        if (!bol){
            GetDialog.commonConfirmPop(mActivity,title,msg,object :GetDialog.OnClick{
                override fun click(position: Int) {
                    // Position 0 closes the dialog without action; any other position opens login
                    // (request 2001) or the VIP pay page (request 2002).
                    when(position){
                        0->{

                        }
                        else->{
                            when(usersState){

                                1->{
                                    val intent=Intent(mActivity,LoginActivity::class.java)
                                    startActivityForResult(intent,2001)

                                }

                                2->{
                                    // The Bundle carries the user's pay url, a title and type
                                    // "vip", and is handed to NewWebView under the "data" key.
                                    val intent = Bundle()
                                    intent.putString("url", QUtils.user.payurl)
                                    intent.putString("title", "开通VIP")
                                    intent.putString("type", "vip")
                                    val intent1=Intent(mActivity,NewWebView::class.java)
                                    intent1.putExtra("data",intent)
                                    startActivityForResult(intent1,2002)

                                }


                                else->{
                                    ToastUtils.showMessage(mActivity, "请稍后再试！")
                                }
                            }


                        }
                    }
                }
            })
        }
        return bol
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK, whatever the request code, reloads the chapter list so newly unlocked
        // chapters show.
        when(resultCode){
            Activity.RESULT_OK->{

                getChapterData()

            }

            else->{

            }
        }
    }



}
