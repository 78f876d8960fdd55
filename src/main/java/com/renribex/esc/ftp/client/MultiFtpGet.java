/*
 * Downloads one remote file by trying data nodes in turn until one connects and serves it, or,
 * when a mount node name is set, by going only to that node. doGetFile runs checkAndInit to
 * validate inputs and build nodeList, then hands off to doGetFsFile or doGetMountFile. Every
 * attempt writes the node's ip and port into the shared config, runs a fresh FtpGet, and appends a
 * FtpGetReport to reportList. The flags connectSuccOnce, ifUpdatedDataNodeList and
 * isNodeListUpdated carry state between attempts and between passes over the list.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esc.ftp.client.download.FtpGet;
import com.renribex.esc.ftp.client.helper.ClientHelper;
import com.renribex.esc.ftp.client.helper.NodeHelper4Api;
import com.renribex.esc.ftp.client.helper.SysNameHelper;
import com.renribex.esc.ftp.client.report.FtpGetReport;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFtpGet {
    private static final Logger log = LoggerFactory.getLogger(MultiFtpGet.class);
    //首次是否已连接上任一个节点，用于决定此次任务是否要通知ESC
    boolean connectSuccOnce = false;

    private String remoteFileName;
    private String localFileName;
    private String compressMode;
    private boolean scrtFlag;
    private String tranCode;
    private String sysName;
    /**
     * Holds the caller's original system name when SysNameHelper maps it to another name.
     * Otherwise it stays null.
     */
    private String vsysName;
    /**
     * When non-null, doGetFile fetches only from the node with this name instead of walking the
     * list.
     */
    private String mountNodeName;

    /**
     * Shared and mutated: each attempt overwrites its server ip and port, so after a run it points
     * at the last node tried.
     */
    private FtpClientConfig config;

    /**
     * Replaced, never edited in place, whenever it is refetched. A running for-each keeps
     * iterating the old list, which is why isNodeListUpdated is used to restart the pass.
     */
    private List<Node> nodeList = new ArrayList<Node>();
    /**
     * Gets one report per attempted node, in attempt order. It is never cleared here.
     */
    private List<FtpGetReport> reportList = new ArrayList<FtpGetReport>();
    private boolean ifUpdatedDataNodeList;//是否执行过一次【第一次多节点之一异常,我已连接到ESC节点查询,通知ESC节点信息调整|通知已连接的另外的节点】的操作
    private boolean isNodeListUpdated;//上一次尝试是否已刷新过nodeList
    private boolean pack;//是否为打包文件
    private boolean byClient;//是否为以客户端方式调用

    public MultiFtpGet(String sysName, String remoteFileName, String localFileName, boolean scrtFlag,
                       FtpClientConfig config) throws IOException, FtpException {
        this(sysName, remoteFileName, localFileName, null, scrtFlag, config);
    }

    public MultiFtpGet(String sysName, String remoteFileName, String localFileName, String tranCode, boolean scrtFlag,
                       FtpClientConfig config) throws IOException, FtpException {
        this.sysName = sysName;
        this.remoteFileName = remoteFileName;
        this.localFileName = localFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        this.config = config;
    }

    /**
     * Throws RuntimeException on bad input. For example, "/data/a.txt" passes the remote-name
     * check, while "data/a.txt" and null are rejected.
     */
    private void checkAndInit() throws IOException, FtpException {

        if (remoteFileName == null || remoteFileName.startsWith("/") == false) {
            throw new RuntimeException("输入的远程文件名错误");
        }

        if (StringUtils.isEmpty(sysName)) {
            throw new RuntimeException("系统名称不能为空");
        }
        if (StringUtils.isAnyEmpty(config.getUid(), config.getPasswd())) {
            throw new RuntimeException("用户名或密码不能为空");
        }

        // The mapped name is used for the node lookup and the transfer, so the list below must be
        // fetched after this swap.
        String _sysname = SysNameHelper.map(config, sysName);
        if (_sysname != null) {
            vsysName = sysName;
            sysName = _sysname;
        }

        List<Node> nodes = fetchDataNodeList();
        nodeList.clear();
        nodeList = nodes;
    }

    private List<Node> fetchDataNodeList() throws IOException, FtpException {
        List<Node> nodes = config.fetchDataNodeList(sysName);

        // The node from the previous transfer goes to index 0, so it is tried before the nodes
        // from config. This inserts into the list that config returned.
        Node preNode = loadAndGetPreNode();
        if (preNode != null)
            nodes.add(0, preNode);

        return nodes;
    }

    private Node loadAndGetPreNode() {
        try {
            String localFileNameCfgPath = localFileName + ".dcfscfg";

            File cfgFile = new File(localFileNameCfgPath);
            if (!cfgFile.exists() || !cfgFile.isFile())
                return null;

            Properties cfgProp = new Properties();
            PropertiesTool.loadByNullSafe(cfgProp, cfgFile);

            String addr = cfgProp.getProperty("addr");
            if (addr == null || addr.length() == 0)
                return null;

            String[] arr = addr.split(":");
            Node node = new Node();
            node.setIp(arr[0]);
            node.setFtpServPort(Integer.parseInt(arr[1]));

            return node;
        } catch (Exception e) {
            log.error("获取上一次传输的节点出错", e);
        }

        return null;
    }

    /**
     * Returns true only when a node connected and the file was fetched. Most node failures just
     * return false, but some FtpExceptions are rethrown.
     */
    public boolean doGetFile() throws FtpException, IOException {
        checkAndInit();

        if (mountNodeName == null) {
            return doGetFsFile();
        } else {
            return doGetMountFile();
        }
    }

    /**
     * Each outer pass walks nodeList but skips nodes already in usedNodes, so a node is tried at
     * most once per run even after the list is refetched.
     */
    private boolean doGetFsFile() throws FtpException, IOException {
        boolean suss = false;

        List<Node> usedNodes = new ArrayList<Node>();

        ifUpdatedDataNodeList = false;
        while (true) {
            // Stays true unless a refresh during this pass requires restarting from the top of the
            // new list.
            boolean isBreak = true;
            isNodeListUpdated = false;

            for (Node node : nodeList) {
                // Set by doGetFsFileOne after it refetched the list, so the loop leaves the old
                // list here.
                if (isNodeListUpdated) {
                    //从第一行开始重新尝试节点
                    isNodeListUpdated = false;
                    isBreak = false;
                    break;
                }

                if (NodeHelper4Api.contains(usedNodes, node)) {
                    continue;
                }

                usedNodes.add(node);

                // The address goes into config before the report is built, so the report records
                // the node actually tried.
                config.setServerIp(node.getIp());
                config.setPort(node.getFtpServPort());

                FtpGetReport report = new FtpGetReport(node.getName(), config.getServerIp(), config.getPort());
                reportList.add(report);
                try {
                    doGetFsFileOne(report);
                    // Not connected moves to the next node. Connected, authenticated and with no
                    // API update needed, the loop moves on unless the file arrived, in which case
                    // suss is set and the pass stops. Connected but not authenticated, or flagged
                    // for an API update, stops the pass with suss false.
                    if (!report.isSussConnect())
                        continue;
                    if (report.isAuth() && !report.isToUpdateApiVersion()) {
                        if (!report.isSussGetFile())
                            continue;
                        suss = true;
                    }
                } catch (FtpException e) {
                    log.trace("can ignore this err", e);
                    report.setErrCode(e.getCode());
                    report.setErrMsg(e.getMessage());

                    if (report.isSussConnect()) {
                        if (report.isToUpdateApiVersion())
                            throw e;

                        if (isAuthFail2Continue(e))
                            continue;

                        if (!report.isAuth())
                            throw e;

                        if (e.getCause() instanceof SocketException)
                            throw e;
                    }

                    continue;
                } catch (Exception e) {
                    log.error("节点下载出错", e);
                    report.setErrMsg(e.toString());
                    continue;
                } finally {
                    // This check sits in finally so that a refresh still forces another pass when
                    // the attempt ends in continue or break.
                    if (isNodeListUpdated)
                        isBreak = false;
                }
                //已连接上节点且无需再尝试其他节点
                break;
            }

            // For example, suppose no node connected and the list holds only used nodes. The first
            // pass forces one refresh and marks it done on config. The next pass tries nothing,
            // then returns suss false. The done mark lives on config, so reusing that config skips
            // the refresh.
            if (connectSuccOnce || config.isDoneUpdateNodeInfoByOther()) {
                if (isBreak)
                    return suss;
            } else {
                //尝试通知ESC从已连接节点更新信息
                log.debug("try updateNodeInfoByOther...");
                config.setDoneUpdateNodeInfoByOther(true);
                ClientHelper.forceUpdateDataNodeList(config, usedNodes);
                // Already-used nodes stay in usedNodes, so only newly listed nodes are tried after
                // this refetch.
                nodeList = fetchDataNodeList();
            }
        }
    }

    private void doGetFsFileOne(FtpGetReport report) throws FtpException, IOException {
        FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, scrtFlag, false, false, config);
        ftpGet.setSysname(sysName);
        ftpGet.setTranCode(tranCode);
        ftpGet.setCompressMode(compressMode);
        ftpGet.setByClient(byClient);
        try {
            // The first argument stays true until this run has reloaded the node list once.
            ftpGet.doGetFile(!ifUpdatedDataNodeList, report, 0L);
            pack = ftpGet.isPack();
        } finally {
            connectSuccOnce = ((connectSuccOnce) ? connectSuccOnce : report.isSussConnect());

            // Closing in finally releases the FtpGet even when doGetFile throws.
            ftpGet.close();

            // The list is reloaded at most once per run, and only when connected without getting
            // the file and the report's update result is 1.
            boolean canReloadNodelist = report.isSussConnect() && !report.isSussGetFile();
            if (canReloadNodelist && //已连接上节点，但获取文件失败
                    !ifUpdatedDataNodeList && report.getUpdateDataNodeListResult() == 1) {//结果为刷新了节点
                //本次刷新了nodelist,直接更新并设置已刷新标记，需从第一行开始尝试
                ifUpdatedDataNodeList = true;
                nodeList = fetchDataNodeList();
                isNodeListUpdated = true;
            }
        }
    }

    /**
     * Returns the first node whose name equals mountNodeName, or null if none matches.
     */
    private Node getMountNode() {
        for (Node node : nodeList) {
            if (mountNodeName.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Tries the known mount node once and returns its result if it connected. Error code FTSE2009
     * is rethrown at once; other FtpExceptions are held. It then forces a refresh and looks the
     * node up again. If the node is unchanged, it rethrows the held error or returns false. A
     * changed node gets one more try, and a vanished one raises FTSE3011.
     */
    private boolean doGetMountFile() throws FtpException, IOException {
        FtpGetReport report = null;
        Node mountNode = getMountNode();
        FtpException lastException = null;

        //先尝试一次
        if (mountNode != null) {
            try {
                report = getMountFileOnce(mountNode);
                if (report.isSussConnect())
                    return report.isSussGetFile();
            } catch (FtpException e) {
                if ("FTSE2009".equals(e.getCode())) {
                    throw e;
                } else {
                    lastException = e;
                }
            }
        }

        //刷新ESC中mountNode信息
        ClientHelper.forceUpdateDataNodeList(config, new ArrayList<Node>());
        nodeList = fetchDataNodeList();
        Node newMountNode = getMountNode();

        //检查节点是否更换;若否则返回异常
        boolean equals = NodeHelper4Api.equals(newMountNode, mountNode);
        if (equals) {
            if (lastException != null) {
                throw lastException;
            }
            return false;
        } else {
            mountNode = newMountNode;
        }

        //重新再获取一次
        if (mountNode != null) {
            // Exceptions from this second try are not caught and reach the caller.
            report = getMountFileOnce(mountNode);
            if (report.isSussConnect())
                return report.isSussGetFile();
            else
                return false;
        } else {
            throw new FtpException("FTSE3011", "找不到节点#" + mountNodeName);
        }
    }

    /**
     * Adds the report before the transfer so it is recorded even if doGetFile throws. The first
     * argument is always true here.
     */
    private FtpGetReport getMountFileOnce(Node mountNode) throws FtpException {
        config.setServerIp(mountNode.getIp());
        config.setPort(mountNode.getFtpServPort());

        FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, scrtFlag, false, false, config);
        ftpGet.setSysname(sysName);
        ftpGet.setTranCode(tranCode);
        ftpGet.setMountNodeName(mountNodeName);
        ftpGet.setByClient(byClient);

        FtpGetReport report = new FtpGetReport(mountNode.getName(), config.getServerIp(), config.getPort());
        reportList.add(report);
        try {
            ftpGet.doGetFile(true, report, 0L);
        } finally {
            ftpGet.close();
        }
        return report;
    }

    /**
     * Returns true for the auth error codes on which doGetFsFile moves to the next node. A null
     * code gives false.
     */
    private boolean isAuthFail2Continue(FtpException e) {
        String code = e.getCode();
        return code != null && (code.equals("FTSE3009") || code.equals("FTSE3008") || code.equals("FTSE3007") || code.equals("FTSE2008"));
    }

    /**
     * 设置压缩标志
     */
    public void compress(boolean compress) {
        // compress() reports true for any non-null mode, including one set through
        // setCompressMode.
        if (compress) {
            this.compressMode = "gzip";
        } else {
            this.compressMode = null;
        }
    }

    /**
     * 获取压缩标志
     */
    public boolean compress() {
        return compressMode != null;
    }

    public String getCompressMode() {
        return compressMode;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public String getSysName() {
        return sysName;
    }

    public String getVsysName() {
        return vsysName;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getMountNodeName() {
        return mountNodeName;
    }

    /**
     * Takes effect only if set before doGetFile, which routes on it.
     */
    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
    }

    /**
     * Returns the live list, which keeps growing across calls.
     */
    public List<FtpGetReport> getReportList() {
        return reportList;
    }

    /**
     * Set only when the list-walking path's FtpGet finishes without throwing. The mount path
     * leaves it unchanged.
     */
    public boolean isPack() {
        return pack;
    }

    public void setByClient(boolean byClient) {
        this.byClient = byClient;
    }

}
