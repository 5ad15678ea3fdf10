/*
 * Unbound service that downloads files and hands finished ones to AppInfoProvider.installApk.
 * onCreate builds a one-thread executor, the notifier listener and the download directory, then
 * reloads this package's saved tasks without starting them. An ADD_TASK intent derives a stable
 * file name from the URL and calls addTask. If the file already exists, it is made readable and
 * installed; otherwise a task is started or resumed. The tasks map, keyed by task id, is shared by
 * all methods and is replaced wholesale on restore.
 */
package com.lanvenor.autoupdater.downloader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.db.TaskDao;
import com.lanvenor.autoupdater.db.model.DownloadInfo;
import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.IconLoader;
import com.lanvenor.autoupdater.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载后台服务，下载逻辑所在类。
 * 
 */
public class DownloadManagerService  extends  Service {
	// 最大下载数
	private final int maxConcurrent = 1;
	// 任务执行队列
	private ThreadPoolExecutor executor;
    // 任务集
	HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	/**
	 * Set in onCreate, which runs before any onStartCommand; it is the base of every default save
	 * path.
	 */
	private File downloadDir;
	// 监听
	private  DownloadListener listener;
	NotificationManager notificationManager;
	private boolean breakPointSupport = false;


	@Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the service only through start intents.
        return null;
    }


	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	/**
	 * 注释：开始命令： ADD_TASK :下载
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("ADD_TASK")) {
					boolean breakPointSupport = intent.getBooleanExtra("BreakPointSupport", false);
					String downloadUrl = intent.getStringExtra("DownloadUrl");
	                // Example: a URL ending in "/app.apk" gives the name "app.apk", and
	                // nameUUIDFromBytes always maps the same name to the same UUID, so repeating a
	                // download finds the same task id and file.
	                String name = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
	                String fileName = UUID.nameUUIDFromBytes(name.getBytes()).toString();
					setBreakPointSupport(breakPointSupport);
					int state = addTask(fileName, downloadUrl, fileName);
					// State 1 means no task holds this id but the file is already on disk, so it
					// is installed directly.
					if (state == 1) {
						try {
							// Mode 644 lets other processes read the file before it is installed.
							String cmds[] = {"chmod", "644", downloadDir + "/" + fileName};
							ProcessBuilder builder = new ProcessBuilder(cmds);
							builder.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
						AppInfoProvider.installApk(this, downloadDir + "/" + fileName);
					}
					
				}
				
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 注释：关闭下载服务
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks are stopped before the executor stops accepting work.
		pauseAll();
		executor.shutdown();
	}
	
	

	/**
	 * 
	 * 初始化方法
	 */
	private void initialize() {
		// 线程池
		executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2000));

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 下载路径
		downloadDir = StorageUtils.getDownloadDir(this);
		// 初始化监听
		listener = new DownloadNotifier(this);
		// 加载上次的未下载完成的任务
		restoreTasks(this.getPackageName());

	}

	/**
	 * 注释：加载上次的未下载完成的任务
	 */
	private void restoreTasks(String callingApp) {
		// Stops any tasks already held before the map is replaced; on first creation the map is
		// empty.
		pauseAll();
		// 任务集
		tasks = new HashMap<String, DownloadTask>();
		// 任务dao(历史任务通过这个方法加载出来)
		TaskDao taskDao = new TaskDao(this);
		// 加载任务
		ArrayList<DownloadInfo> taskList;
		// 未指定应用时加载全部任务
		if (callingApp == null) {
			taskList = taskDao.getAllTasks();
		} else {
			taskList = taskDao.getTasksByPackage(callingApp);
		}
		// 执行任务
		if (taskList.size() > 0) {
			int len = taskList.size();
			for (int i = 0; i < len; i++) {
				DownloadInfo task = taskList.get(i);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(getString(getApplicationInfo().labelRes)).setLargeIcon(IconLoader.getBitmap(this, getApplicationInfo().icon)).setSmallIcon(android.R.drawable.stat_sys_download);
				// Restored tasks get the current resume flag and are only registered, not started;
				// addTaskWithPath starts one when its id is added again and it is idle.
				DownloadTask downloadTask = new DownloadTask(this, task, executor, builder, callingApp, breakPointSupport, false);
				downloadTask.addListener(task.getTaskId(), listener);
				tasks.put(task.getTaskId(), downloadTask);
			}
		}

	}

	public void setBreakPointSupport(boolean breakPointSupport) {
		// Only a change from off to on is pushed to existing tasks; turning the flag off affects
		// only tasks created later.
		if (!this.breakPointSupport) {
			if (breakPointSupport) {
				for (String taskId : tasks.keySet()) {
					tasks.get(taskId).setBreakPointSupport(true);
				}
			}
		}
		this.breakPointSupport = breakPointSupport;
	}

	/**
	 * 添加一个任务
	 * 
	 * @param taskId
	 *            任务Id
	 * 
	 * @param downloadUrl
	 * @param saveFileName
	 * @return 1表示安装完成；2表示重新开始下载；3表示正在开始下载
	 */
	public int addTask(String taskId, String downloadUrl, String saveFileName) {
		// Returns 1 if the file already exists and no task holds the id, 2 if a task with the id
		// exists (restarted when idle), and 3 if a new task was started.
		return addTaskWithPath(taskId, downloadUrl, saveFileName, null);
	}

	/**
	 * 添加一个任务，支持自己指定存储路径
	 * 
	 * @param taskId
	 * @param downloadUrl
	 * @param saveFileName
	 * @param savePath
	 * @return 1安装完成，2重新开始下载，3开始下载
	 */
	public int addTaskWithPath(String taskId, String downloadUrl, String saveFileName, String savePath) {
		// 初始化Id， 防止id为null
		if (taskId == null) {
			// A null id falls back to the file name, so the same file always maps to the same
			// task.
			taskId = saveFileName;
		}
		
		// 如果已经下载完成
		int result = checkTaskState(taskId, saveFileName, savePath);
		if (result != 1) {
			// 正在下载，但是没有执行下载操作
			if (result == 2 && !tasks.get(taskId).isDownloading()) {
				tasks.get(taskId).start();
				result = 2;
			} else if (result != 2) {
				
				DownloadInfo task = new DownloadInfo();
				// 设置下载任务信息
				task.setPackageName(getPackageName());
				task.setTotalSize(0L);
				task.setDownloadedSize(0L);
				task.setTaskId(taskId);
				task.setFileName(saveFileName);
				task.setUrl(downloadUrl);
				// 根据上面的不同情况去指定下载路径
				if (savePath == null) {
					task.setFilePath(downloadDir + "/" + saveFileName);
				} else {
					task.setFilePath(savePath);
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(getString(getApplicationInfo().labelRes)).setLargeIcon(IconLoader.getBitmap(this, getApplicationInfo().icon)).setSmallIcon(android.R.drawable.stat_sys_download);
				DownloadTask downloadTask = new DownloadTask(this, task, executor, builder, getPackageName(), breakPointSupport, true);
				downloadTask.addListener(taskId, listener);
				downloadTask.start();
				tasks.put(taskId, downloadTask);
				result = 3;
			}

		}

		return result;
	}

	/**
	 * 检查任务状态
	 * @param taskId  任务id
	 * @param saveFileName 保存的文件名字
	 * @param savePath 保存的路径
	 * @return 1文件已存在，2任务已存在，3需要下载
	 */
	private int checkTaskState(String taskId, String saveFileName, String savePath) {
		int result = 1;
		// An existing task wins over an existing file, so a file still being written is not
		// reported as finished.
		if (tasks.containsKey(taskId)) {
			result = 2;
		} else {
			// 指定下载的路径，不指定下载路径将默认下载的路径
			if (savePath == null) {
				// Example: with no savePath and name "f", the check looks at downloadDir/f; a
				// missing file gives 3 and a present one keeps 1.
				if (!new File(downloadDir + "/" + saveFileName).exists()) {
					result = 3;
				}
			} else {
				if (!new File(savePath).exists()) {
					result = 3;
				}
			}
		}
		return result;
	}

	/**
	 * 注释：暂停所有任务
	 */
	public void pauseAll()
	{
		for (String taskId : tasks.keySet()) {
			tasks.get(taskId).stop();
		}
	}
	
	

}
