/*
 * Loads the client settings from a properties file into one shared instance and hands out
 * connections to the configured servers. The first getInstance call runs init, which calls
 * loadConf, then asks ClientHelper to refresh the node list from the server. If that refresh
 * reports success, init runs again so the fields match the rewritten file. loadConf and updateConf
 * share confProperties and confFile, and saveConf writes that same Properties object back to disk.
 * getConnector tries the servers.connect addresses in random order until one opens.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpErrCode;
import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.SAHelper;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp.common.model.PushDataNodeInfo;
import com.renribex.esb.ftp.common.scrt.ScrtUtil;
import com.renribex.esb.ftp.common.socket.FtpConnector;
import com.renribex.esb.ftp.utils.GsonUtil;
import com.renribex.esb.ftp.utils.MClassLoaderUtil;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esb.ftp2.client.helper.ClientHelper;
import com.renribex.esb.ftp2.client.model.NodeInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件管理
 */
public class FtpClientConfig {
    //规定配置文件的位置
    public final static String ClientConfigPath = "FtpClientConfig.properties";

    //规定配置文件中关键字
    public final static String ApiVersionFlag = "api.version";
    public final static String NodelistVersionFlag = "nodelist.version";
    public final static String NodesInfoFlag = "nodesInfo";
    public final static String VsysmapFlag = "vsysmap";
    public final static String LOCALNODE = "localSaNode";
    public final static String DESTSANODE = "destSaNode";
    public final static String BigSize = "bigSize";
    public final static String POOLSIZE = "poolsize";
    public final static String FAILRETRYTIMES = "failretrytimes";
    private static final Logger log = LoggerFactory.getLogger(FtpClientConfig.class);
    private static final String Version = "V1.0.0";  //api版本号
    /**
     * Static and read only by loadConf, so it must be set before the first getInstance call; a
     * later change has no effect on the instance already built.
     */
    private static String confFilePath;              //配置文件路径名
    private List<Node> allDataNodes = new ArrayList<>(); //DataNodeInfoList
    private File confFile;                                  //配置文件
    private String serversConnect;
    private List<String> serverIp;                          //ip地址
    private int apiCmdPort;                                 //端口号
    private String uid;                                     //用户名
    private String passwd;                                  //密码
    private boolean usedTargetNode;
    private List<Node> defDataNodes;
    private String apiVersion;                              //配置文件中api版本号
    private String nodesInfo;                               //nodes

    private String nodelistVersion;  //节点列表版本号
    private String vsysmapJson;                             //包括虚拟机的虚拟号和关联了实体机的虚拟号
    /**
     * Holds every key read from the file; saveConf writes all of them back, so keys added here are
     * persisted too.
     */
    private Properties confProperties = new Properties();   //读取的配置信息

    private String lastInitedNodelistVersion;
    private String localNode;    //本地节点
    private String bigSize = null; // 大文件传输每片长度
    private int poolSize = 10; // 连接池大小
    private int failretrytimes = 3;//重传次数
    private String destNode; //目的节点
    /**
     * Replaced, not refilled, when the JSON parses, so a reference taken from getVsysMap may point
     * at an older map after a reload.
     */
    private Map<String, String> vsysMap = new HashMap<>();           //用户虚拟机和实际机的映射关系(虚拟机和实体机一一对应)
    /**
     * Static, so setUseSA on any instance changes the value that isUseSA reports everywhere.
     */
    private static boolean useSA = true;    //是否采用SA方式上传文件
    private static final int MAX_TIMES = 10;
    /**
     * Volatile so that the unsynchronized first check in getInstance never sees a partly built
     * object.
     */
    private static volatile FtpClientConfig instance = null;
    private static Object lock = new Object();


    /**
     * 构造函数
     */
    private FtpClientConfig() throws FtpException {
        // If this throws, instance stays null and the next getInstance call tries the whole load
        // again.
        this.initByUpdate();
    }

    /**
     * 构造函数向外提供一个得到实例的方法
     */
    public static FtpClientConfig getInstance() throws FtpException {
        if (instance != null) {
            return instance;
        } else {
            // Second null check inside the lock, so two threads racing past the first check still
            // build only one instance.
            synchronized (lock) {
                if (instance == null) {
                    instance = new FtpClientConfig();
                }
            }
            return instance;
        }
    }

    public static String getConfFilePath() {
        return confFilePath;
    }

    /**
     * Takes effect only if called before the instance is first created.
     */
    public static void setConfFilePath(String confFilePath) {
        FtpClientConfig.confFilePath = confFilePath;
    }

    /**
     * 读取properties文件,并赋值
     * 重新加载
     *
     * @throws FtpException 文件上传异常
     */
    private void init() throws FtpException {
        try {
            loadConf(confFilePath);
            SAHelper.setServer(false);
            log.info("=====文件传输API初始化成功===当前API版本号为：" + Version);
        } catch (IOException e) {
            throw new FtpException(FtpErrCode.FileUpError, e);
        }
    }

    /**
     * updateConf writes the new node data to the file but not to the fields, so the second init is
     * what makes the fresh values visible.
     */
    private void initByUpdate() throws FtpException {
        init();
        //尝试从服务端更新节点DataNodelist列表

        boolean succ = this.updateConf();
        log.debug("初始化时更新配置#{}", succ);
        if (succ) {
            //更新了,要重新加载
            this.init();
        }
    }

    /**
     * 打开一个连接对象
     */
    public FtpConnector getConnector() throws FtpException {
        // Tries each address at most once and returns the first connector that opens; if every
        // attempt fails, conn is still null and null is returned rather than an exception.
        FtpConnector conn = null;
        // Each slot holds a used index plus one, so the zeros of a fresh array mean "empty" and
        // cannot be confused with index 0.
        int[] ids = new int[this.serverIp.size()];
        for (int l = 0; l < this.serverIp.size(); l++) {
            int idx = FtpClientConfig.getIdx(this.serverIp, ids);
            // Example with three addresses: idx 2 is stored as 3 in ids[0], and getIdx then
            // rejects 2 on later picks.
            ids[l] = (idx + 1);
            try {
                String[] addr = this.serverIp.get(idx).split(":");
                conn = new FtpConnector(addr[0], Integer.valueOf(addr[1]));
                break;
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("连接失败第【" + (l + 1) + "】次-->[" + this.serverIp.get(idx) + "],尝试连接下一个地址。");
                }
            }
        }
        return conn;
    }

    /**
     * Draws random indexes until it finds one whose value plus one is not in selected; zero
     * entries never match, since they would stand for index -1.
     */
    public static int getIdx(List<String> addrs, int[] selected) {
        int idx;
        boolean used;
        do {
            idx = (int) (Math.random() * addrs.size());
            used = false;
            for (int selid : selected) {
                if ((selid - 1) == idx) {
                    used = true;
                    break;
                }
            }
        }
        while (used);
        return idx;
    }

    /**
     * 根据指定地址打开一个连接
     */
    public FtpConnector getConnector(String addr) throws FtpException {
        // Expects "host:port"; a missing port, a non-numeric port or a failed connection all end
        // up as a SocketConnectError with the cause dropped.
        FtpConnector conn;
        try {
            String[] ipp = addr.split(":");
            String aip = ipp[0].trim();
            int aport = Integer.parseInt(ipp[1]);
            conn = new FtpConnector(aip, aport);
        } catch (Exception e) {
            throw new FtpException(FtpErrCode.SocketConnectError);
        }
        return conn;
    }

    private void loadConf(String filePath) throws IOException {
        // With no explicit path, the file name is looked up as a class-path resource.
        if (filePath == null) {
            filePath = MClassLoaderUtil.getResourceFile(ClientConfigPath);
        }
        if (filePath == null) {
            throw new RuntimeException("配置文件路径为空");
        }
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("配置文件不存在#" + filePath);
        }
        this.confFile = file;
        try {
            log.debug("加载配置信息...{}", filePath);
            PropertiesTool.load(this.confProperties, file);
            this.serversConnect = confProperties.getProperty("servers.connect"); //节点ip
            // servers.connect is a comma-separated list of host:port entries; Arrays.asList gives
            // a fixed-size list backed by the split array.
            String[] connArr = this.serversConnect.split(",");
            this.serverIp = Arrays.asList(connArr);
            this.uid = confProperties.getProperty("uid"); //用户名
            //密码只加密一次.
            String pw = confProperties.getProperty("passwd");
            // An empty or absent passwd leaves the field unchanged.
            if (pw != null && pw.length() > 0) {
                // The prefix is seven characters long, which is why substring(7) removes exactly
                // it before decrypting.
                if (pw.startsWith("${3DES}")) {
                    pw = ScrtUtil.decryptEsb(pw.substring(7));
                    this.passwd = pw;
                } else {
                    this.passwd = pw;
                    confProperties.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
                    this.saveConf();
                }
            }
            this.apiVersion = confProperties.getProperty(ApiVersionFlag);
            this.nodelistVersion = confProperties.getProperty(NodelistVersionFlag);
            this.nodesInfo = confProperties.getProperty(NodesInfoFlag);
            this.vsysmapJson = confProperties.getProperty(VsysmapFlag);
            this.parseVsysmapJson(this.vsysmapJson);
            this.localNode = confProperties.getProperty(LOCALNODE);
            this.destNode = confProperties.getProperty(DESTSANODE);
            this.bigSize = confProperties.getProperty(BigSize);
            // A missing key or 0 keeps the default of 3; anything above MAX_TIMES is cut down, for
            // example 15 becomes 10.
            if (Integer.valueOf(confProperties.getProperty(FAILRETRYTIMES, "0")) != 0) {
                this.failretrytimes = Integer.parseInt(confProperties.getProperty(FAILRETRYTIMES, "0"));
                this.failretrytimes = failretrytimes > MAX_TIMES ? MAX_TIMES : failretrytimes; //设置失败次数多于10次按照10次处理
            }

            // A missing key or 0 keeps the default pool size of 10; other values are used without
            // any upper limit.
            if (Integer.valueOf(confProperties.getProperty(POOLSIZE, "0")) != 0) {
                this.poolSize = Integer.parseInt(confProperties.getProperty(POOLSIZE, "0"));
            }
        } catch (IOException e) {
            log.error("配置文件[{}]加载失败", filePath, e);
            throw e;
        }
        log.debug("配置文件[{}]加载成功!", filePath);
    }

    /**
     * Properties.store rewrites the whole file, so the original comments and key order are not
     * kept.
     */
    private void saveConf() throws IOException {
        FileOutputStream fos = null;
        log.debug("保存配置到文件:{}", this.confFile.getPath());
        try {
            fos = new FileOutputStream(this.confFile);
            this.confProperties.store(fos, "ESBFileClientConfig");
        } catch (IOException ex) {
            log.error("配置文件保存失败!", ex);
            throw ex;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    // A failure on close is only logged, so a store that succeeded is still
                    // reported as saved.
                    log.error("关闭流异常!", ex);
                }
            }
        }
    }

    /**
     * Wraps the IO failure as SaveConfigFileError for callers that only declare FtpException.
     */
    private void saveConf2() throws FtpException {
        try {
            this.saveConf();
        } catch (IOException e) {
            throw new FtpException(FtpErrCode.SaveConfigFileError, e);
        }
    }


    /**
     * 强制从服务端加载更新节点信息
     */
    public boolean updateConf() throws FtpException {
        // Passes this instance, an empty list and true to ClientHelper; the returned flag drives
        // the reload in initByUpdate.
        return ClientHelper.forceUpdateConf(this, new ArrayList<>(), true);
    }

    /**
     * @param nodesInfo             节点信息
     * @param serverNodelistVersion 服务端NodelistVersion
     * @param vsysmap               更新配置文件,服务器返回datanode列表
     */
    public boolean updateConf(String nodesInfo, String serverNodelistVersion, String vsysmap) throws FtpException {
        log.debug("开始更新客户端dataNode列表...");
        // Node data shorter than 5 characters counts as no data: nothing is written and false is
        // returned.
        if (nodesInfo == null || nodesInfo.length() < 5) {
            return false;
        }
        // Properties is a Hashtable, which rejects null values, so nulls are stored as empty
        // strings.
        if (serverNodelistVersion == null) {
            serverNodelistVersion = "";
        }
        if (vsysmap == null) {
            vsysmap = "";
        }
        this.confProperties.setProperty("nodesInfo", nodesInfo);
        this.confProperties.setProperty("nodelist.version", serverNodelistVersion);
        this.confProperties.setProperty("vsysmap", vsysmap);
        // Only the file and confProperties change here; fields such as nodesInfo keep their old
        // values until loadConf runs.
        this.saveConf2();
        return true;
    }


    public String getNodelistVersion2() throws FtpException {
        // A real version with blank node info (trimmed length under 5, the same threshold
        // updateConf uses) is reset to "0"; for example version "12" with nodesInfo "[]" returns
        // "0".
        if (this.nodelistVersion != null && !"0".equals(this.nodelistVersion)) {
            if (this.nodesInfo == null || this.nodesInfo.trim().length() < 5) {
                this.nodelistVersion = "0";
            }
        }
        return this.nodelistVersion;
    }


    /**
     * 将json字符串转换为NodeInfo
     */
    private List<PushDataNodeInfo> fromJson2NodeInfos(String nodesStr) {
        // Expects a JSON array of objects; each becomes a PushDataNodeInfo read from the keys
        // nodeName, addr, sysName and ms, with the last constructor argument left null.
        List<PushDataNodeInfo> infoList = new ArrayList<>();

        JsonArray jsonArray = GsonUtil.toJsonArray(nodesStr);
        for (JsonElement element : jsonArray) {
            JsonObject jsonObject = element.getAsJsonObject();
            String nodeName = GsonUtil.getAsStringByNullSafe(jsonObject, "nodeName");
            String addr = GsonUtil.getAsStringByNullSafe(jsonObject, "addr");
            String sysName = GsonUtil.getAsStringByNullSafe(jsonObject, "sysName");
            String ms = GsonUtil.getAsStringByNullSafe(jsonObject, "ms");
            PushDataNodeInfo nodeInfo = new PushDataNodeInfo(nodeName, addr, sysName, ms, null);
            infoList.add(nodeInfo);
        }
        return infoList;
    }

    private String findTrueSysname(String sysname) {
        // Falls back to the given name when vsysMap has no entry for it.
        String trueSysname = vsysMap.get(sysname);
        if (trueSysname != null) {
            return trueSysname;
        } else {
            return sysname;
        }
    }

    private NodeInfo convert(PushDataNodeInfo pushDataNodeInfo) {
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setName(pushDataNodeInfo.getNodeName());
        // addr must be "host:port"; for example "nodeA:2121" gives ip "nodeA" and port 2121.
        String[] ipPortArr = pushDataNodeInfo.getAddr().split(":");
        nodeInfo.setIp(ipPortArr[0]);
        nodeInfo.setPort(Integer.parseInt(ipPortArr[1]));
        nodeInfo.setSysname(pushDataNodeInfo.getSysName());
        return nodeInfo;
    }

    private void parseVsysmapJson(String vsysmapJson) {
        // Cleared first, so a missing or empty vsysmap key, or JSON that parses to null, leaves an
        // empty map rather than the old entries.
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


    public List<String> getServerIp() {
        return serverIp;
    }

    public void setServerIp(List<String> serverIp) {
        this.serverIp = serverIp;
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
    }

    public boolean isUsedTargetNode() {
        return usedTargetNode;
    }

    public void setUsedTargetNode(boolean usedTargetNode) {
        this.usedTargetNode = usedTargetNode;
    }

    public List<Node> getAllDataNodes() {
        return allDataNodes;
    }

    public void setAllDataNodes(List<Node> allDataNodes) {
        this.allDataNodes = allDataNodes;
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

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getVsysMap() {
        return vsysMap;
    }


    public static boolean isUseSA() {
        return useSA;
    }

    public void setUseSA(boolean useSA) {
        FtpClientConfig.useSA = useSA;
    }

    public String getLocalNode() {
        return localNode;
    }

    public String getDestNode() {
        return destNode;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getFailretrytimes() {
        return failretrytimes;
    }

    public void setFailretrytimes(int failretrytimes) {
        this.failretrytimes = failretrytimes;
    }

    public String getBigSize() {
        return bigSize;
    }
}
