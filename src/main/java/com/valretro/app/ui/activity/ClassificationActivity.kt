/*
 * Shows a two-column grid of categories for books or comics, chosen by the "type" extra. onCreate
 * sets up the grid and its spacing, then requests the category list from bookType or cartoonType
 * and hands the result to the adapter. The same list backs the item click, which opens the
 * matching list screen for the tapped category.
 */
package com.valretro.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.BookType
import com.valretro.app.inf.OnRecyclerViewClickListener
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.adapter.ClassificationAdapter
import com.valretro.app.ui.base.BaseActivity
import com.valretro.app.ui.view.RecyclerViewSpacesItemDecoration
import com.valretro.app.R
import kotlinx.android.synthetic.main.activity_classification.*
import java.util.HashMap

class ClassificationActivity: BaseActivity() {
    /**
     * Set only in a request's success callback; item clicks read it by index.
     */
    private lateinit var list:List<BookType>
    private lateinit var adapter:ClassificationAdapter
    /**
     * The value "book" or "cartoon" chooses both the request and the activity opened on click.
     */
    private var mType:String?=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.valretro.app.R.layout.activity_classification)
        top_title.text="分类"
        top_back.setOnClickListener(MyClick())
        mType=intent.getStringExtra("type")

        val manager=GridLayoutManager(mActivity,2)
        classification_rv.layoutManager=manager
        adapter= ClassificationAdapter(mActivity,null,recyclerViewClick)
        classification_rv.adapter=adapter
        // Per-side spacing that RecyclerViewSpacesItemDecoration reads by these keys: 50 below and
        // right of each item, none above or left.
        val map = HashMap<String, Int>()
        map["top_decoration"] = 0
        map["bottom_decoration"] = 50
        map["left_decoration"] = 0
        map["right_decoration"] = 50
        classification_rv.addItemDecoration(RecyclerViewSpacesItemDecoration(map))


        val map1= mutableMapOf<String,Any>()


        if (mType=="book"){
            // Both flags go out as 1 with the book category request; the comic request sends its
            // own pair below.
            map1["book_num"]=1
            map1["book_pic"]=1

            RClient.getImpl(this).bookType(map1,object : ResponseCallBack<BaseBean<BookType>>(){

                override fun success(resultBean: BaseBean<BookType>?) {
                    // The list is stored before setList, so a later click indexes the same items
                    // the grid shows.
                    list=resultBean!!.list!!

                    adapter.setList(list)

                }

                override fun fail(msg: String?) {

                }

            })




        }else if (mType=="cartoon"){

            map1["comic_num"]=1
            map1["comic_pic"]=1

            RClient.getImpl(this).cartoonType(map1,object : ResponseCallBack<BaseBean<BookType>>(){
                override fun success(resultBean: BaseBean<BookType>?) {
                    list=resultBean!!.list!!
                    adapter.setList(list)
                }

                override fun fail(msg: String?) {

                }

            })

        }

    }




    override fun click(v: View?, arg: Int) {

        when(v!!.id){
            R.id.top_back->{
                finish()
            }


        }
    }


    private val recyclerViewClick=object :OnRecyclerViewClickListener{
        override fun click(index: Int) {
            // Any type other than "book" opens CartoonSingleActivity.
            val intent=Intent(mActivity,if (mType=="book") BookRankingActivity::class.java else CartoonSingleActivity::class.java)
            // The tapped item's tplid is the category: the book list reads it as "type", the comic
            // list as "cid" with its title "cName".
            intent.putExtra("type",list[index].tplid)
            intent.putExtra("cid",list[index].tplid)
            intent.putExtra("cName",list[index].name)
            startActivity(intent)
        }
    }

    override fun getStateView(): View? {

        return top_view_state
    }
}
