/*
 * Lets the user pick the app language from a list fetched through GarrolixApi. After the list
 * loads, one entry is checked: the code saved in AppSP, or, when none is saved, the code derived
 * from the current locale. Tapping an entry saves its code, applies it and restarts the app at
 * MainActivity in a fresh task.
 */
package cn.com.garrolix.oneapps.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.Language
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.LanguageUtils
import cn.com.garrolix.oneapps.common.util.RTLanguageUtils

/**
 * 切换语言
 */
class LanguagesActivity : BaseActivity() {

    private lateinit var listView: ListView
    private var languageList: List<Language> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_languages)
        listView = findViewById(R.id.list_view)
        // Before the list loads, the ListView has no adapter and no rows, so this listener never
        // sees an index outside languageList.
        listView.setOnItemClickListener { _, _, position, _ -> changeLanguage(languageList[position]) }
        lifecycleScope.launchWhenCreated {
            try {
                languageList = GarrolixApi.getLanguageList()
                initListView()
            } catch (e: Throwable) {
                processException(e)
            }
        }
    }

    private fun initListView() {
        //当前语言：已选择的，否则为当前区域设置的
        var current = AppSP.getLanguageCode(this)
        if (current.isNullOrEmpty()) {
            current = LanguageUtils.getLanguageCode(RTLanguageUtils.getLocale(this))
        }
        val listData = languageList.map { hashMapOf("name" to it.name) }
        listView.adapter = SimpleAdapter(
            this, listData, R.layout.simple_list_item_single_choice,
            arrayOf("name"), intArrayOf(R.id.text1)
        )
        // Codes match ignoring case, so a saved "zh" checks an entry with code "ZH". With no
        // match, index is -1 and no row is checked.
        val index = languageList.indexOfFirst { it.code.equals(current, true) }
        if (index >= 0) {
            listView.setItemChecked(index, true)
        }
    }

    private fun changeLanguage(language: Language) {
        AppSP.setLanguageCode(this, language.code)
        RTLanguageUtils.setLanguage(applicationContext, RTLanguageUtils.getLocale(this))
        //重启到首页
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every existing activity, so no screen built under the
        // old language stays in the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
