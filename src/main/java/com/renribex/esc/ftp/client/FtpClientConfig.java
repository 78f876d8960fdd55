/*
 * Loads the client's properties file, derives the connection settings and node lists from it, and
 * writes node data pushed by the server back to the same file. Construction runs loadConf and then
 * parseConf through init. The API variant also calls ClientHelper.forceUpdateConf and runs init
 * again when that returns true. Pushed data enters through updateConf, which stores nodesInfo,
 * nodelist.version and vsysmap in confProperties and saves the file. Node lookups parse the
 * nodesInfo JSON once per nodelist.version, cache the result in lastInitedNodelist, and filter it
 * by system name after mapping that name through vsysMap.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.CapabilityDebugHelper;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp.common.model.PushDataNodeInfo;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.GsonUtil;
import com.renribex.esb.ftp.utils.MClassLoaderUtil;
import com.renribex.esb.ftp.utils.MD5Util;
import com.renribex.esb.ftp.utils.NullDefTool;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esc.ftp.client.helper.ClientHelper;
import com.renribex.esc.ftp.client.model.NodeInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端配置信息<br>
 * 
 * 注意:<br>
 * 1. doneUpdateConfig 为 false 时, 获取不到节点会尝试从服务器强制更新配置<br>
 * 2. doneUpdateNodeInfoByOther 表示客户端用一个socket去尝试获取其它节点信息<br>
 */
public class FtpClientConfig {

	private static final Logger log = LoggerFactory.getLogger(FtpClientConfig.class);
	/**
	 * Classpath resource name that loadConf falls back to when no path has been set.
	 */
	private static final String ClientConfigPath = "FtpClientConfig.properties";
	
	private static final String ApiVersionFlag = "api.version";
	private static final String NodelistVersionFlag = "nodelist.version";
	private static final String NodesInfoFlag = "nodesInfo";
	private static final String VsysmapFlag = "vsysmap";
  private static final String ClientIp = "client.ip";
  private static final String AsyncPool = "client.asyncpool";
  private static final String ConnectTimeout = "connect.timeout";

	/**
	 * Static, so a path given through the two-argument constructor or setConfFilePath applies to
	 * every instance created afterwards.
	 */
	private static String confFilePath;
	/**
	 * The file loadConf last opened; saveConf overwrites this same file.
	 */
	private File confFile;
	
	/**
	 * The first entry supplies serverIp and port, and every entry becomes a default node in
	 * parseConf.
	 */
	private String serversConnect;// 服务端器连接信息 = 主机名:端口,主机名:端口..
	private String serverIp;// 服务端IP
  private String clientIp; //客户端ip

	/**
	 * Read from client.asyncpool with Integer.parseInt, so loading only succeeds when that
	 * property holds an integer.
	 */
	private int asyncpool;

	private int port;// 端口-文件端口

	/**
	 * Not read from the file here; only setApiCmdPort changes it.
	 */
	private int apiCmdPort;// Api命令端口
	private String uid;// 用户号
	private String passwd;// 用户密码
	private String passwdMd5;// 用户密码-MD5
	private boolean usedTargetNode;// 启用目标节点
	// 客户端默认的节点(由servers.connect配置)
	private List<Node> defDataNodes;
	// ############虚拟结点集###########//
	// 所有数据节点列表 (由服务器推送的节点集 + 客户端默认的节点)
	private List<Node> allDataNodes = new ArrayList<Node>();

	private boolean doneUpdateNodeInfoByOther;// 完成其它结点更新节点信息
	// ############上送信息###########//
	private String apiVersion;// API版本
	private String nodesInfo;// 数据节点信息
	private String nodelistVersion;// 节点列表版本号
	private String vsysmapJson;// 各交易使用的虚拟服务集(原始json格式)
	
	// 配置文件属性信息
	private Properties confProperties = new Properties();

	/**
	 * The nodelist.version that lastInitedNodelist was parsed for; it is null until the first
	 * parse, which forces that parse.
	 */
	private String lastInitedNodelistVersion;
	/**
	 * Cached parse of the nodesInfo JSON, shared by the node lookups and by getNodeInfos and
	 * updateAndGetNodeInfos.
	 */
	private List<PushDataNodeInfo> lastInitedNodelist;

	// 虚拟系统名映射(key:系统名,value:对应的系统名)
	private Map<String, String> vsysMap = new HashMap<String, String>();

	/**
	 * Set once updateConf has stored pushed data; after that, updateConfig ignores every further
	 * push on this instance.
	 */
	private boolean updatedConfig;
	/**
	 * fetchDataNodeList reads this to decide whether a forced refresh is still allowed; in this
	 * class only its setter changes it.
	 */
	private boolean doneUpdateConfig;

	private boolean byApi = false;

	/**
	 * Held in milliseconds; loadConf and setConnectTimeout both take seconds, clamp them to 1..60
	 * and multiply by 1000.
	 */
	private int connectTimeout=5*1000;
	/**
	 * 构造函数<br>
	 * 
	 * @param isbyApi 是否是用于API调用<p>
	 *                true 读取配置文件后再从服务端更新配置, 更新成功则重新初始化<br>
	 *                false 只进行读取配置文件并解析操作<br>
	 * @throws FtpException 初始化失败
	 */
	private FtpClientConfig(boolean isbyApi) throws FtpException {
		// true reads the file, asks the server for newer data and reads the file again on success;
		// false only reads and parses the file.
		byApi = isbyApi;
		if(byApi) {
			initByUpdate();
		} else {
			init();
		}
	}

	private FtpClientConfig(boolean isbyApi, String confFilePath) throws FtpException {
		// Writes the shared static path before init, so instances created later without a path
		// also load this file.
		FtpClientConfig.confFilePath = confFilePath;
		byApi = isbyApi;
		if (byApi) {
			initByUpdate();
		} else {
			init();
		}
	}

	public FtpClientConfig() {
	}


	/**
	 * 获取一个实例
	 * @return 带配置文件信息解析的配置信息
	 * @throws FtpException 初始化失败
	 */
	private static FtpClientConfig getInstance(boolean isbyApi) throws FtpException{
		return new FtpClientConfig(isbyApi);
	}
	
	public static FtpClientConfig getInstance() throws FtpException {
		return new FtpClientConfig(false);
	}

	public static FtpClientConfig getInstance(String confFilePath) throws FtpException {
		return new FtpClientConfig(false, confFilePath);
	}

	/**
	 * 获取配置加载路径
	 * @return path 配置加载路径
	 */
	public static String getConfFilePath() {
		return confFilePath;
	}

	/**
	 * 设置配置加载路径
	 * @param confFilePath 配置绝对路径
	 */
	public static void setConfFilePath(String confFilePath) {
		FtpClientConfig.confFilePath = confFilePath;
	}

	/**
	 * 初始化
	 * @throws FtpException 初始化失败
	 */
	private void init() throws FtpException {
		try {
			// loadConf must come first, because parseConf uses the serversConnect and vsysmapJson
			// values it sets; an IOException is wrapped as FTSE0516.
			loadConf(confFilePath);
			parseConf();
		} catch (IOException e) {
			throw new FtpException("FTSE0516",e);
		}
	}

	private void initByUpdate() throws FtpException {
		// The first init fills the fields before updateConf passes this instance to ClientHelper;
		// the second init re-reads a file that a successful update has just rewritten.
		init();
		boolean succ=updateConf();
		log.debug("初始化时更新配置#{}",succ);
		if(succ){
			init();
		}
	}

	public FtpConnector getConnector() throws FtpException{
		// Builds a new connector for the first servers.connect entry on each call.
		return new FtpConnector(serverIp, port);
	}
	
	/*
	 * 加载配置文件信息
	 */
	private void loadConf(String filePath) throws IOException {
		if (filePath == null) {
			// A null path falls back to the classpath resource; if that is null as well, a
			// RuntimeException is thrown rather than an IOException.
			filePath = MClassLoaderUtil.getResourceFile(ClientConfigPath);
		}
		if (filePath == null)
			throw new RuntimeException("配置文件路径为空");
		File file = new File(filePath);
		if (!file.exists())
			throw new IOException("配置文件不存在#" + filePath);

		// Stored before parsing, so the saveConf call below writes back to this file.
		confFile = file;
		try {
			log.debug("加载配置信息...{}",filePath);
			PropertiesTool.load(confProperties, file);
			
			serversConnect = confProperties.getProperty("servers.connect");
			// For "hostA:2100,hostB:2100", serverIp becomes hostA and port becomes 2100; the other
			// entries are only used in parseConf.
			String[] connArr = serversConnect.split(",");
			String[] arr = connArr[0].split(":");

			// 服务端IP
			serverIp = arr[0];

			clientIp = confProperties.getProperty(ClientIp);

			// 客户端asyncpool大小
			asyncpool = Integer.parseInt(confProperties.getProperty(AsyncPool));

			// 文件端口
			port = Integer.parseInt(arr[1]);

			uid = confProperties.getProperty("uid");

			String pw = confProperties.getProperty("passwd");
			if (pw != null && pw.length() > 0) {
				// A value with the ${3DES} prefix is decrypted, so passwd always holds the
				// plaintext and passwdMd5 is always computed from it.
				if (pw.startsWith("${3DES}")) {
					pw = ScrtUtil.decryptEsb(pw.substring("${3DES}".length()));
					passwd = pw;
				} else {
					passwd = pw;
					// A plaintext password is replaced in the file by its ${3DES} form, so the
					// next load takes the decrypt branch.
					confProperties.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
					this.saveConf();
				}
				passwdMd5 = MD5Util.md5(pw);
			}

			apiVersion = confProperties.getProperty(ApiVersionFlag);
			nodelistVersion = confProperties.getProperty(NodelistVersionFlag);
			nodesInfo = confProperties.getProperty(NodesInfoFlag);
			vsysmapJson = confProperties.getProperty(VsysmapFlag);

      try {
        // Worked values: "90" gives 60, "0" gives 1, and a missing or non-numeric value takes the
        // catch branch and gives 5.
        connectTimeout=Integer.parseInt(confProperties.getProperty(ConnectTimeout));
        if(connectTimeout>60){
          connectTimeout=60;
        }else if(connectTimeout<1){
          connectTimeout=1;
        }
      } catch (Exception e) {
        connectTimeout=5;
      }finally {
        // finally runs after both the normal path and the catch, so the value is converted to
        // milliseconds exactly once, e.g. 5 becomes 5000.
        connectTimeout*=1000;
      }

    } catch (IOException e) {
			log.error("配置文件[{}]加载失败", filePath, e);
			throw e;
		}
		log.debug("配置文件[{}]加载成功!", filePath);
	}

	/**
	 * 配置信息解析操作
	 */
	private void parseConf() {
		// Pushed nodes are listed first, then one default node per servers.connect entry.
		List<PushDataNodeInfo> infoList = nodesInfoToBean();
		parseVsysmapJson(vsysmapJson);

		List<Node> tmpAllDataNodes = new ArrayList<Node>();
		if (infoList != null) {
			for (PushDataNodeInfo nodeInfo : infoList) {
				Node node = new Node();
				node.setName(nodeInfo.getNodeName());
				
				String[] addrArr = nodeInfo.getAddr().split(":");
				
				node.setIp(addrArr[0]);
				node.setFtpServPort(Integer.parseInt(addrArr[1]));
				// fromJson2NodeInfos creates every PushDataNodeInfo with a null apiCmdPort, so the
				// value passed here comes from that null.
				node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));
				
				tmpAllDataNodes.add(node);
			}
		}

		String[] connArr = serversConnect.split(",");
		for (int i = 0; i < connArr.length; i++) {
			String[] arr = connArr[i].split(":");

			Node node = new Node();
			// Default nodes are named by position: DefCli0, DefCli1 and so on.
			node.setName("DefCli" + i);
			node.setIp(arr[0]);
			node.setFtpServPort(Integer.parseInt(arr[1]));

			tmpAllDataNodes.add(node);
		}

		// The new list is published first and the old list is then emptied, so a caller still
		// holding the list from getAllDataNodes sees it become empty.
		List<Node> _allDataNodes = this.allDataNodes;
		this.allDataNodes = tmpAllDataNodes;
		_allDataNodes.clear();
	}

	/*
	 * 保存配置信息
	 */
	private void saveConf() throws IOException {
		FileOutputStream os = null;
		log.debug("保存配置到文件:{}",confFile.getPath());

		try {
			os = new FileOutputStream(confFile);
			// Properties.store rewrites the whole file from confProperties plus a header, so
			// comment lines in the original file are not kept.
			confProperties.store(os, "ESBFileClientConfig");
		} catch (IOException ex) {
			log.error("配置文件保存失败!", ex);
			throw ex;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					log.error("关闭流异常!", ex);
				}
			}
		}
	}

	private void saveConf2() throws FtpException {
		try {
			saveConf();
		} catch (IOException e) {
			// Wraps the IOException as FTSE0517 for callers that only declare FtpException.
			throw new FtpException("FTSE0517",e);
		}
	}


	public boolean updateConf() throws FtpException{
		// The boolean result decides whether initByUpdate runs init again.
		return ClientHelper.forceUpdateConf(this,new ArrayList<>(),true);
	}

	/**
	 * 更新配置
	 * @param nodesInfo		nodesInfo
	 * @param serverNodelistVersion  nodelistVersion
	 * @param vsysmap				vsysmap
	 * @return  更新成功返回 true
	 * @throws FtpException
	 */
	public boolean updateConf(String nodesInfo,String serverNodelistVersion,String vsysmap) throws FtpException {
		// A value shorter than 5 characters counts as no data: "[]" returns false without touching
		// the properties or the file.
		if(nodesInfo==null || nodesInfo.length()<5){
			return false;
		}
		log.debug("开始更新客户端dataNode列表...nodesInfo:{},serverNodelistVersion:{},vsysmap:{}",nodesInfo,serverNodelistVersion,vsysmap);

		if(serverNodelistVersion==null){
			serverNodelistVersion="";
		}

		// Only confProperties and the file change here. The nodesInfo and nodelistVersion fields
		// keep their values until the next loadConf, but nodesInfoToBean reads the properties
		// directly and parses the new data once the version differs.
		PropertiesTool.setByNullSafe(confProperties, NodesInfoFlag, nodesInfo);
		PropertiesTool.setByNullSafe(confProperties, NodelistVersionFlag, serverNodelistVersion);
		PropertiesTool.setByNullSafe(confProperties, VsysmapFlag, vsysmap);

		saveConf2();
		updatedConfig=true;
		return true;
	}
	
	/**
	 * 更新配置
	 * @param nodesInfo		推送的节点列表
	 * @param nodelistVersion  推送的节点版本信息
	 * @param vsysmap		vsysmap
	 * @throws FtpException
	 */
	public void updateConfig(String nodesInfo,String nodelistVersion,String vsysmap) throws FtpException {
		// The first push on an instance is stored and every later one is ignored.
		if (updatedConfig) {
			return;
		}
		updateConf(nodesInfo, nodelistVersion, vsysmap);
	}

	/**
	 * 节点信息转换成Bean
	 * @return node集合
	 */
	private List<PushDataNodeInfo> nodesInfoToBean() {
		List<PushDataNodeInfo> infoList = lastInitedNodelist;

		// The version is read from confProperties, not from the field, so data stored by
		// updateConf takes effect without running init again.
		String nodelistVersion = confProperties.getProperty(NodelistVersionFlag);
		// 首次也要初始化
		if (lastInitedNodelistVersion == null || !lastInitedNodelistVersion.equals(nodelistVersion)) {
			String nodesStr = confProperties.getProperty(NodesInfoFlag);
			
			CapabilityDebugHelper.markCurrTime("fetchDataNodeList-fromJson");
			infoList = fromJson2NodeInfos(nodesStr);
			CapabilityDebugHelper.markCurrTime("fetchDataNodeList-fromJson2");
			
			lastInitedNodelistVersion = nodelistVersion;
			lastInitedNodelist = infoList;
		}
		return infoList;
	}

	/**
	 * 获取节点信息(过程中的异常只记录日志)
	 * @param sysName 系统标识
	 * @return node集合
	 */
	public List<Node> getDataNodeList(String sysName) {
		// Master nodes ("m") come first in their pushed order, and the other matching nodes follow
		// in random order. A null sysName keeps every node. This method never falls back to the
		// default servers.connect nodes, so it can return an empty list.
		CapabilityDebugHelper.markCurrTime("getDataNodeListBegin");
		log.debug("获取客户端dataNode列表...");

		List<Node> nodes = new ArrayList<Node>();
		List<Node> masterNodes = new ArrayList<Node>();
		CapabilityDebugHelper.markCurrTime("getDataNodeList-try");
		try {
			List<PushDataNodeInfo> infoList = nodesInfoToBean();
			if (infoList != null) {
				for (PushDataNodeInfo nodeInfo : infoList) {
					Node node = new Node();
					node.setName(nodeInfo.getNodeName());
					
					// The address is parsed before the sysName filter, so a malformed addr on a
					// node of any system throws. The catch then ends the loop, and the nodes
					// collected before it are still returned.
					String[] addrArr = nodeInfo.getAddr().split(":");
					
					node.setIp(addrArr[0]);
					node.setFtpServPort(Integer.parseInt(addrArr[1]));
					node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));

					// 只保留指定系统的节点
					if (sysName != null && !sysName.equals(nodeInfo.getSysName())) {
						continue;
					}

					String ms = nodeInfo.getMs();

					if ("m".equals(ms)) {
						masterNodes.add(node);
					} else {
						nodes.add(node);
					}

				}
			}
		} catch (Exception e) {
			log.error("获取客户端dataNode列表err", e);
		}

		CapabilityDebugHelper.markCurrTime("getDataNodeList-try2");
		
		List<Node> randomNodes = new ArrayList<Node>();
		if (masterNodes.size() > 0) {
			randomNodes.addAll(masterNodes);
		}
		while (nodes.size() > 0) {
			// Each pass moves one random remaining node, so the result is a random order without
			// repeats: with nodes [a,b,c], picking index 1 first leaves [a,c].
			int index = RandomUtils.nextInt(0, nodes.size());
			randomNodes.add(nodes.get(index));
			nodes.remove(index);
		}
		CapabilityDebugHelper.markCurrTime("getDataNodeListEnd");
		
		return randomNodes;
	}
	
	public List<Node> fetchDataNodeList(String sysName) throws FtpException {
		List<Node> dataNodeList=this.getDataNodeList(sysName);
		if(dataNodeList.size()>0){
			return dataNodeList;
		}
		
		// Outside the API constructor this is the only place that refreshes the configuration from
		// the server, once per call while doneUpdateConfig is false; if the list is still empty,
		// FTSE3011 is thrown.
		if(!doneUpdateConfig){
			ClientHelper.forceUpdateConf(this,new ArrayList<>(),false);
			dataNodeList=this.getDataNodeList(sysName);
			if(dataNodeList.size()>0){
				return dataNodeList;
			}
		}
		
		throw new FtpException("FTSE3011");
	}

	/**
	 * 获取节点信息(无匹配节点时使用客户端默认节点, 过程中的异常只记录日志)
	 * @param sysName 系统标识
	 * @return node集合
	 */
	private List<Node> fetchDataNodeList0(String sysName) {
		// Filters and orders nodes in the same way as getDataNodeList. It also adds the default
		// servers.connect nodes, rebuilds allDataNodes from every pushed node plus the defaults,
		// and uses the defaults when no non-master node matches.
		CapabilityDebugHelper.markCurrTime("fetchDataNodeListBegin");
		log.debug("获取客户端dataNode列表...");

		List<Node> nodes = new ArrayList<Node>();
		List<Node> masterNodes = new ArrayList<Node>();
		List<Node> tmpAllDataNodes = new ArrayList<Node>();

		CapabilityDebugHelper.markCurrTime("fetchDataNodeList-try");
		try {
			List<PushDataNodeInfo> infoList = nodesInfoToBean();
			if (infoList != null) {
				for (PushDataNodeInfo nodeInfo : infoList) {
					Node node = new Node();
					node.setName(nodeInfo.getNodeName());
					
					String[] addrArr = nodeInfo.getAddr().split(":");
					
					node.setIp(addrArr[0]);
					node.setFtpServPort(Integer.parseInt(addrArr[1]));
					node.setCmdPort(NullDefTool.defNull(nodeInfo.getApiCmdPort(), 0));
					
					tmpAllDataNodes.add(node);
					
					// 只保留指定系统的节点
					if (sysName != null && !sysName.equals(nodeInfo.getSysName())) {
						continue;
					}

					String ms = nodeInfo.getMs();

					if ("m".equals(ms)) {
						masterNodes.add(node);
					} else {
						nodes.add(node);
					}

				}
			}
		} catch (Exception e) {
			log.error("获取客户端dataNode列表err", e);
		}

		CapabilityDebugHelper.markCurrTime("fetchDataNodeList-try2");
		
		// Built once per instance from serversConnect and reused on later calls.
		if (defDataNodes == null) {
			defDataNodes = new ArrayList<Node>();
			String[] connArr = serversConnect.split(",");
			for (int i = 0; i < connArr.length; i++) {
				String[] arr = connArr[i].split(":");

				Node node = new Node();
				node.setName("DefCli" + i);
				node.setIp(arr[0]);
				node.setFtpServPort(Integer.parseInt(arr[1]));

				defDataNodes.add(node);
			}
		}

		// The defaults are used only when there is no non-master match: one master and no other
		// nodes gives the master followed by the shuffled defaults.
		boolean ifNodesEmpty = nodes.size() == 0;

		tmpAllDataNodes.addAll(defDataNodes);
		if (ifNodesEmpty) {
			nodes.addAll(defDataNodes);
		}
		
		List<Node> _allDataNodes = this.allDataNodes;
		this.allDataNodes = tmpAllDataNodes;
		_allDataNodes.clear();

		List<Node> randomNodes = new ArrayList<Node>();
		if (masterNodes.size() > 0) {
			randomNodes.addAll(masterNodes);
		}
		while (nodes.size() > 0) {
			int index = RandomUtils.nextInt(0, nodes.size());
			randomNodes.add(nodes.get(index));
			nodes.remove(index);
		}
		CapabilityDebugHelper.markCurrTime("fetchDataNodeListEnd");
		return randomNodes;
	}

	/**
	 * 获取节点列表版本号(节点信息为空时版本号置为0)
	 * @return 节点列表版本号
	 */
	public String getNodelistVersion2() {
		// For example, version "12" with nodesInfo "[]" becomes "0". The field itself is
		// overwritten, so getNodelistVersion also returns "0" afterwards.
		if (nodelistVersion != null && !"0".equals(nodelistVersion)) {
			if (nodesInfo == null || nodesInfo.trim().length() < 5) {
				nodelistVersion = "0";
			}
		}

		return nodelistVersion;
	}

	/**
	 * 节点信息从json转换成Bean
	 * @param nodesStr 节点信息
	 * @return node集合
	 */
	private List<PushDataNodeInfo> fromJson2NodeInfos(String nodesStr) {

		List<PushDataNodeInfo> infoList = new ArrayList<PushDataNodeInfo>();

		// Every array element must be a JSON object, because getAsJsonObject throws on anything
		// else.
		JsonArray jsonArray = GsonUtil.toJsonArray(nodesStr);
		for(JsonElement element : jsonArray) {
			JsonObject jsonObject = element.getAsJsonObject();

			String nodeName = GsonUtil.getAsStringByNullSafe(jsonObject,"nodeName");
			String addr = GsonUtil.getAsStringByNullSafe(jsonObject,"addr");
			String sysName = GsonUtil.getAsStringByNullSafe(jsonObject,"sysName");
			String ms = GsonUtil.getAsStringByNullSafe(jsonObject,"ms");

			PushDataNodeInfo nodeInfo = new PushDataNodeInfo(nodeName, addr, sysName, ms, null);
			infoList.add(nodeInfo);
		}
		return infoList;
	}

	/**
	 * 更新并获取节点信息
	 * @param sysname  系统名
	 * @return  节点信息集合
	 * @throws FtpException
	 * @throws IOException
	 */
	public List<NodeInfo> updateAndGetNodeInfos(String sysname) throws FtpException, IOException {
		// The name is first mapped through vsysMap, and only nodes whose sysName equals the mapped
		// name are returned.
		sysname = findTrueSysname(sysname);
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();

		boolean updateSucc = false;

		// 如果有推送更新，则需要重新初始化
		if (updateSucc) {
			init();
		}

		// Reads the cache filled by nodesInfoToBean without parsing anything itself, so it is
		// empty until a lookup or init has parsed the nodes.
		if (lastInitedNodelist != null) {
			for (PushDataNodeInfo info : lastInitedNodelist) {
				if (StringUtils.equals(sysname, info.getSysName())) {
					nodeInfoList.add(convert(info));
				}
			}
		}

		return nodeInfoList;
	}

	/**
	 * 只获取节点信息
	 * @param sysname 系统名
	 * @return  节点信息集合
	 * @throws FtpException
	 */
	public List<NodeInfo> getNodeInfos(String sysname) throws FtpException {
		sysname = findTrueSysname(sysname);
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();

		if (lastInitedNodelist != null) {
			for (PushDataNodeInfo info : lastInitedNodelist) {
				if (StringUtils.equals(sysname, info.getSysName())) {
					nodeInfoList.add(convert(info));
				}
			}
		}
		return nodeInfoList;
	}

	/**
	 * 查询对应虚拟系统名
	 * @param sysname 系统名
	 * @return  对应虚拟系统名
	 */
	private String findTrueSysname(String sysname) {
		// With vsysmap {"A":"B"}, "A" resolves to "B" and "C" stays "C".
		String trueSysname = vsysMap.get(sysname);
		if (trueSysname != null) {
			return trueSysname;
		}
		return sysname;
	}

	/**
	 * 节点信息转换成NodeInfo
	 * @param pushDataNodeInfo  节点信息
	 * @return  node
	 */
	private NodeInfo convert(PushDataNodeInfo pushDataNodeInfo) {
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.setName(pushDataNodeInfo.getNodeName());
		// addr is expected as host:port; the part after the first colon becomes the port.
		String[] ipPortArr = pushDataNodeInfo.getAddr().split(":");
		nodeInfo.setIp(ipPortArr[0]);
		nodeInfo.setPort(Integer.parseInt(ipPortArr[1]));
		nodeInfo.setSysname(pushDataNodeInfo.getSysName());
		return nodeInfo;
	}

	/**
	 * 解析虚拟服务map
	 * @param vsysmapJson json化的map
	 */
	private void parseVsysmapJson(String vsysmapJson) {
		// Cleared first, so an absent or empty vsysmap leaves no mappings. A parsed map replaces
		// the reference, so a map returned earlier by getVsysMap is not updated.
		vsysMap.clear();
		if (vsysmapJson == null || vsysmapJson.length() == 0) {
			return;
		}
		Map<String, String> map = GsonUtil.fromJson(vsysmapJson, new TypeToken<Map<String, String>>() {
		});
		if (map != null) {
			vsysMap = map;
		}
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getApiCmdPort() {
		return apiCmdPort;
	}

	public void setApiCmdPort(int apiCmdPort) {
		this.apiCmdPort = apiCmdPort;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
		if(passwd==null || passwd.length()<=0) {
			return;
		}

		// Same decrypt-or-encrypt rule as loadConf, but the file is not saved here; the encrypted
		// value reaches disk only on the next saveConf.
		if (passwd.startsWith("${3DES}")) {
			passwd = ScrtUtil.decryptEsb(passwd.substring("${3DES}".length()));
			this.passwd=passwd;
		} else {
			this.passwd=passwd;
			confProperties.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(passwd));
		}
		passwdMd5 = MD5Util.md5(passwd);
	}

	public String getPasswdMd5() {
		return passwdMd5;
	}

	public void setPasswdMd5(String passwdMd5) {
		this.passwdMd5 = passwdMd5;
	}

	public boolean isUsedTargetNode() {
		return usedTargetNode;
	}

	public void setUsedTargetNode(boolean usedTargetNode) {
		this.usedTargetNode = usedTargetNode;
	}

	/**
	 * Returns the live list, which parseConf and fetchDataNodeList0 replace and then clear.
	 */
	public List<Node> getAllDataNodes() {
		return allDataNodes;
	}

	public void setAllDataNodes(List<Node> allDataNodes) {
		this.allDataNodes = allDataNodes;
	}

	/**
	 * 是否完成内部更新
	 * @return true-表示客户端用其它socket尝试更新节点信息
	 */
	public boolean isDoneUpdateNodeInfoByOther() {
		return doneUpdateNodeInfoByOther;
	}

	/**
	 * 完成内部跟新配置
	 * @param doneUpdateNodeInfoByOther true表示完成更新
	 */
	public void setDoneUpdateNodeInfoByOther(boolean doneUpdateNodeInfoByOther) {
		this.doneUpdateNodeInfoByOther = doneUpdateNodeInfoByOther;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getNodesInfo() {
		return nodesInfo;
	}

	public void setNodesInfo(String nodesInfo) {
		this.nodesInfo = nodesInfo;
	}

	public String getNodelistVersion() {
		return nodelistVersion;
	}

	public void setNodelistVersion(String nodelistVersion) {
		this.nodelistVersion = nodelistVersion;
	}

	public Map<String, String> getVsysMap() {
		return vsysMap;
	}

	public boolean isUpdatedConfig() {
		return updatedConfig;
	}

	public void setUpdatedConfig(boolean updatedConfig) {
		this.updatedConfig = updatedConfig;
	}

	public boolean isDoneUpdateConfig() {
		return doneUpdateConfig;
	}

	public void setDoneUpdateConfig(boolean doneUpdateConfig) {
		this.doneUpdateConfig = doneUpdateConfig;
	}

	public boolean isByApi() {
		return byApi;
	}

	public void setByApi(boolean byApi) {
		this.byApi = byApi;
	}

  public String getClientIp() {
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public int getAsyncPool() {
    return asyncpool;
  }

  public void setAsyncPool(int asyncpool) {
    this.asyncpool = asyncpool;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
  	// Takes seconds and stores milliseconds: 0 gives 1000 and 120 gives 60000.
  	if(connectTimeout<1) {
  		connectTimeout=1;
		}else if(connectTimeout>60){
			connectTimeout=60;
		}
    this.connectTimeout = connectTimeout*1000;
  }
}
