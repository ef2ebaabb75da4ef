package net.melmetia.nevvon

import android.app.AlertDialog
import android.view.View
import net.melmetia.nevvon.adapters.LessonsRecyclerViewAdapter
import net.melmetia.nevvon.downloads.DirectoryHelper
import net.melmetia.nevvon.downloads.DownloadService
import net.melmetia.nevvon.model.Lesson

class LessonItemClickListener(private val activity: ModuleDetailActivity) : LessonsRecyclerViewAdapter.OnItemClickListener {
    override fun onDownloadLessonClick(item: Lesson,view: View?) {
        // Taps on locked lessons are ignored, with no dialog.
        if(!item.locked) {
            AlertDialog.Builder(activity)
                    .setTitle(activity.resources.getString(R.string.attention))
                    .setMessage(activity.resources.getString(R.string.download_warning))
                    .setNegativeButton(activity.resources.getString(R.string.cancel), { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    })
                    .setPositiveButton(activity.resources.getString(R.string.ok),{_,_ ->
                        view?.visibility = View.GONE
                        // The part after "?" is the query string handed to the download service
                        val tincanUrlParts = item.tincanURL.split("?")
                        // tincanURL must contain "?", or tincanUrlParts[1] throws. The view is hidden
                        // only on OK, and Cancel leaves it as is. The key joins user, agency,
                        // course, module and lesson ids, e.g. "7_3_12_5_40".
                        activity.startService(DownloadService.getDownloadService(
                                activity,
                                activity.WS_URL + "/app/lessons/" + item.id + "/download",
                                DirectoryHelper.ROOT_DIRECTORY_NAME + "/",
                                "${activity.mUtils.mUserId}_${item.agencyId}_${item.courseId}_${item.moduleId}_${item.id}",
                                item.duration,
                                item.title,
                                activity.mModule.title,
                                tincanUrlParts[1],
                                item.tincanEndpoint))
                    }).create().show()
        }
    }

    override fun onItemClick(item: Lesson) {
        // No locked check here; configureViewForItem gets every tapped lesson.
        activity.configureViewForItem(item)
    }
}
