/*
 * Lists every file under external storage whose extension fits the file type passed in the
 * "fileType" extra, showing a live count, then opens the results screen. onCreate clears the
 * shared Constants.recoverFileList and starts a coroutine on the IO dispatcher that runs the
 * recursive getData walk. getData adds matches to that list and posts the count through updateUI.
 * When the walk ends, the coroutine switches to the main thread and calls openActivity, and the
 * cancel button cancels the job and closes the screen.
 */
package com.example.recyclebinapp.activities

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.recyclebinapp.R
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.skyfishjy.library.RippleBackground
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanningActivity : AppCompatActivity() {
    private var scanJob: Job? = null
    private var fileType: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanning)
        // The extra's value chooses which branch of the when in getData collects files, and the
        // same value is passed on to the results screen.
        fileType = intent?.getStringExtra("fileType").toString()
        findViewById<RippleBackground>(R.id.ripple).startRippleAnimation()
        // Clearing the shared list first keeps matches from an earlier scan out of this scan's
        // count and results.
        Constants.recoverFileList.clear()
        findViewById<TextView>(R.id.scanningTopText).text = "Scanning ${fileType}s"
        val file = File(Environment.getExternalStorageDirectory().path)
        // Scan storage in the background, then show the results on the main thread
        scanJob = CoroutineScope(Dispatchers.IO).launch {
            getData(file)
            withContext(Dispatchers.Main){
                openActivity()
            }
        }
        findViewById<Button>(R.id.btnCancelScanning).setOnClickListener {
            scanJob?.cancel()
            finish()
        }
    }

    /**
     * Walks the tree depth first, calling itself for each subdirectory. listFiles returns null for
     * a folder it cannot read, so the ?.let skips that folder.
     */
    private fun getData(file: File) {
        if (file.exists()) {
            file.listFiles()?.let {
                for (singleFile in it) {
                    if (singleFile.isDirectory) {
                        getData(singleFile)
                    } else {
                        val name = singleFile.name
                        val path = singleFile.path
                        val size = singleFile.length()
                        val myFileModel = MyFileModel(name, path, size, false)
                        // For "/storage/emulated/0/Music/song.mp3" the last dot is found, and
                        // substring(pointIndex+1) gives "mp3". With no dot, lastIndexOf returns -1
                        // and substring(0) gives the whole path.
                        val pointIndex = singleFile.path.lastIndexOf(".")
                        val currentFileExt =  singleFile.path.substring(pointIndex+1)
                        // A fileType that matches none of these branches adds nothing. The "Music"
                        // branch tests only the literal "mp3" and uses no extension list.
                        when(fileType){
                            "Audio"->{ if (Constants.audiosExtArrayList.contains(currentFileExt)) {
                                Constants.recoverFileList.add(myFileModel)
                            }
                            }
                            "Doc"->{if (Constants.documentsExtArrayList.contains(currentFileExt)) {
                                Constants.recoverFileList.add(myFileModel)
                            }
                            }
                            "Photo"->{ if (Constants.imagesExtArrayList.contains(currentFileExt)) {
                                Constants.recoverFileList.add(myFileModel)
                            }
                            }
                            "Video"->{ if (Constants.videosExtArrayList.contains(currentFileExt)) {
                                Constants.recoverFileList.add(myFileModel)
                            }
                            }
                            "Music"->{  if (currentFileExt == "mp3") {
                                Constants.recoverFileList.add(myFileModel)
                            }}
                        }
                        // This runs for every file visited, matched or not, so the label keeps
                        // updating with the running total of matches.
                        updateUI(Constants.recoverFileList.size.toString())
                    }
                }
            }
        }
    }


    /**
     * Passes the scan's fileType on so the results screen knows which kind of file it is showing.
     */
    fun openActivity() {
        startActivity(
            Intent(applicationContext, ShowRecoveredDataActivity::class.java).putExtra(
                "fileType",
                fileType
            )
        )
    }

    /**
     * getData runs on the IO dispatcher, so the TextView update is posted to the UI thread.
     */
    private fun updateUI(files: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.tvScanning).text = "$files $fileType files found"
        }
    }

    /**
     * When the shared recoveredFilesShown flag is set, this screen closes on resume instead of
     * staying behind the results.
     */
    override fun onResume() {
        super.onResume()
        if(Constants.recoveredFilesShown){
            finish()
        }
    }
}
