/*
 * Lets the user pick a runtime environment from a list fetched through GarrolixApi and, after
 * confirmation, stores it. The list is loaded in a coroutine tied to the activity lifecycle and
 * shown as single-choice rows with the running environment pre-checked. Tapping a row only records
 * selectedEnvironment. The confirm dialog opened from onClick persists it to EnvironmentSP,
 * updates RunningObj and sets the AppSP change flag.
 */
package cn.com.garrolix.oneapps.ui

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.common.base.BaseActivity
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.Environment
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.EnvironmentSP

class EnvironmentActivity : BaseActivity() {

  /**
   * Stays null until a row is tapped; onClick treats null as "no change".
   */
  private var selectedEnvironment: Environment? = null

  private lateinit var listView: ListView
  private var environmentList: List<Environment>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_environment)
    initView()
    lifecycleScope.launchWhenCreated {
      initData()
    }
  }

  private fun initView() {
    listView = findViewById(R.id.list_view)
    // The position indexes environmentList directly, which holds because rows are built from that
    // list in the same order.
    listView.setOnItemClickListener { _, _, position, _ ->
      selectedEnvironment = environmentList?.get(position)
    }
  }

  private suspend fun initData() {
    try {
      environmentList = GarrolixApi.getEnvironmentList()
      initListView()
    } catch (e: Throwable) {
      // Any failure, including one from building the list view, goes to processException instead
      // of crashing.
      processException(e)
    }
  }

  private fun initListView() {
    val list = environmentList
    // An empty list returns early and leaves no adapter. A null list passes this check, skips
    // forEachIndexed and gets an empty adapter.
    if (list?.isEmpty() == true) {
      return
    }
    var index = -1
    val listData: MutableList<Map<String, Any?>> = ArrayList()
    list?.forEachIndexed { i, item ->
      listData.add(hashMapOf("name" to item.name))
      // With duplicate ids the last match wins; for example, matches at items 1 and 3 give index
      // 3.
      if (item.environmentId == RunningObj.environment.environmentId) {
        index = i
      }
    }

    val adapter = SimpleAdapter(
      this, listData, R.layout.simple_list_item_single_choice,
      arrayOf("name"), intArrayOf(R.id.text1)
    )
    listView.adapter = adapter
    // If no match is found, index stays -1 and nothing is pre-checked.
    if (index >= 0) {
      listView.setItemChecked(index, true)
    }
  }


  fun onClick(view: View) {
    // With no row tapped, the button closes the screen without changing anything.
    if (selectedEnvironment == null) {
      finish()
      return
    }

    AlertDialog.Builder(this)
      .setTitle(R.string.tip)
      .setMessage("是否确定将环境切换到 " + selectedEnvironment?.name)
      .setPositiveButton(R.string.confirm) { _, _ ->
        EnvironmentSP.setEnvironment(this, selectedEnvironment)
        RunningObj.environment = selectedEnvironment
        AppSP.setIsChangeEnvironment(this, true)
        finish()
      }
      .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
      .create()
      .show()
  }
}
