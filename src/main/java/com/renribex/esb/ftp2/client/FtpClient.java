package com.renribex.esb.ftp2.client;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.renribex.esb.ftp2.client.conns.GlobalCons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序入口MAIN CLASS.
 */
public class FtpClient {
	
	private static final Logger log = LoggerFactory.getLogger(FtpClient.class);
	
	private static final String CFG = "dir.cfg";
	
	/**----------------program switches START-----------------**/
	public static long interval = 1000*10; //进程执行间隔,默认10秒
	public static String dir = null; //扫描的文件夹,入参指定
	public static int poolSize = 100; //ThreadPool线程池大小,默认100
	public static ExecutorService executor = null;
	/**----------------program switches END-----------------**/

	// 保存各个子文件夹对应的配置文件的内容
	private static Map<String, Properties> config = new HashMap<String, Properties>(); 
	
	/**
	 * Order matters: checkArgs sets poolSize before initExecutors builds the pool, and startScan
	 * never returns.
	 */
	public static void main(String[] args) {
		checkArgs(args);
		initExecutors();
		startScan();
	}
	
	/**
	 * 初始化FixedThreadPool.
	 */
	private static void initExecutors() {
		System.out.println(new StringBuilder("Init executors,poolSize:").append(poolSize).toString());
		executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			int threadNo = 0;
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, new StringBuilder("ftp-clientpool-").append(threadNo).toString());
				threadNo++;
				return thread;
			}
		});
	}

	/**
	 * 检查参数
	 * @param args
	 */
	private static void checkArgs(String args[]) {
		// Expects the directory, the interval in milliseconds and the pool size. Fewer than three
		// arguments exits with -1, and extra arguments are ignored.
		if (args.length < 3) {
			System.out.println("Invaild arguments,usage:\"/home/appoper(directory),1000(interval),100(poolSize)\"");
			System.exit(-1);
		}
		
		String dir = args[0];
		String interval = args[1];
		String poolSize = args[2];
		
		try {
			// An unparsable value keeps the default of 10000 ms, and an unparsable pool size keeps
			// 100.
			FtpClient.interval = Long.parseLong(interval);
		} catch (NumberFormatException e) {
			System.out.println(new StringBuilder("Invaild interval:").append(interval).append(",use the default interval.").toString());
		}
		
		try {
			FtpClient.poolSize = Integer.parseInt(poolSize);
		} catch (NumberFormatException e) {
			System.out.println(new StringBuilder("Invaild poolSize:").append(poolSize).append(",use the default poolSize.").toString());
		}
		
		File dirFile = new File(dir);
		if (dirFile.isFile()) {
			System.out.println(new StringBuilder("\"").append(dir).append("\" must be a directory").toString());
			System.exit(-1);
		}
		// mkdir creates only the last path element, so the parent directory must already exist.
		if (!dirFile.exists()) {
			if (!dirFile.mkdir()) {
				System.out.println(new StringBuilder("Make directory").append(dir).append("failed!").toString());
				System.exit(-1);
			}
		}
		FtpClient.dir = dir;
	}
	

	/**
	 * 开始扫描
	 */
	private static void startScan() {
		System.out.println(new StringBuilder("Start to scan directory ").append(dir).toString());
		File root = new File(dir);
		// Subdirectories are chosen once, at startup. Only those holding a loadable dir.cfg are
		// kept, and their properties are stored under the subdirectory name, so one added later is
		// not scanned until restart.
		File[] children = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File entry) {
				if (entry.isDirectory()) {
					String dirPath = entry.getAbsolutePath();
					File cfgFile = new File(new StringBuilder(dirPath).append("/").append(CFG).toString());
					if (cfgFile.exists()) {
						Properties props = new Properties();
						try (FileInputStream in = new FileInputStream(cfgFile)) {
							props.load(in);
							config.put(entry.getName(), props);
							return true;
						} catch (Exception e) {
							log.error(new StringBuilder("Load config for directory ").append(dirPath).append("failed.").toString());
						}
					} else {
						log.warn(new StringBuilder("Unable to find config file").append(cfgFile.getAbsolutePath()).append(" for directory ").append(dirPath).append(",give up to scan directory.").toString());
					}
				}
				return false;
			}
			
		});

		for(;;) {
			log.info("Scan period started!");
			for (int i = 0; i < children.length; i++) {
				File dirFile = children[i];
				if(dirFile.isFile()) {
					continue;
				}
				
				Properties conf = config.get(dirFile.getName());
				File[] files = dirFile.listFiles(new FileFilter() {
					@Override
					public boolean accept(File entry) {
						if (entry.isDirectory()) {
							return false;
						}
						String name = entry.getName();
						boolean skip = name.endsWith(GlobalCons.CFG_FILE_EXT) || name.equals(CFG);
						return !skip;
					}
				});
				// listFiles returns null when the subdirectory is gone or unreadable.
				if (files == null) {
					continue;
				}
				// No record of submitted files is kept, so a file still present on the next pass
				// is submitted again.
				for (int j = 0; j < files.length; j++) {
					File file = files[j];
					ClientTask ct = new ClientTask(file, conf);
					log.info(new StringBuilder("Processing file ").append(file.getAbsolutePath()).toString());
					executor.execute(ct);
				}
			}
			log.info("Scan period finished!");
			try {
				// The pause follows each pass, so passes start interval plus scan time apart. An
				// interrupt is printed and scanning continues.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
