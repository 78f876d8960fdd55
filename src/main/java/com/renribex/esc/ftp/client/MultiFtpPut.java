/*
 * Uploads one local file by trying data nodes in turn until one accepts it, returning the string
 * FtpPut.doPutFile produced for that node, or null. doPutFile runs checkAndInit to validate inputs
 * and build nodeList, then loops over nodes, with doPutFileOne making each attempt through a fresh
 * FtpPut. Each attempt overwrites the shared config's ip and port and appends a FtpPutReport to
 * reportList. The flags ifUpdatedDataNodeList, isNodeListUpdated and connectSuccOnce drive
 * restarts and a single forced node refresh. Unlike the download path, the node from the
 * ".dcfscfg" file is tried last.
 */
package com.renribex.esc.ftp.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.CapabilityDebugHelper;
import com.renribex.esb.ftp.common.model.Node;
import com.renribex.esb.ftp.utils.PropertiesTool;
import com.renribex.esc.ftp.client.helper.ClientHelper;
import com.renribex.esc.ftp.client.helper.NodeHelper4Api;
import com.renribex.esc.ftp.client.helper.SysNameHelper;
import com.renribex.esc.ftp.client.report.FtpPutReport;
import com.renribex.esc.ftp.client.upload.FtpPut;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFtpPut {
    private static final Logger log = LoggerFactory.getLogger(MultiFtpPut.class);

    private String sysName;
    /**
     * Holds the caller's original system name when SysNameHelper maps it to another name.
     * Otherwise it stays null.
     */
    private String vsysName;
    private String localFile;
    private String remoteFile;
    private String compressMode;
    private boolean scrtFlag;
    private String tranCode;
    private String targetSystem;
    private String targetFileName;//目标系统文件名

    private FtpClientConfig config;
    private boolean fileRename; //前端上送的文件是否重命名
    private boolean pack;
    /**
     * Passed unchanged to each FtpPut. It has no effect on node choice here.
     */
    private boolean dontRoute;
    private boolean byClient;//是否为以客户端方式调用

    /**
     * Replaced on every refetch, so a running for-each keeps the old list until isNodeListUpdated
     * breaks it.
     */
    private List<Node> nodeList = new ArrayList<Node>();
    private List<FtpPutReport> reportList = new ArrayList<FtpPutReport>();

    private boolean ifUpdatedDataNodeList;//是否执行过一次【第一次多节点之一异常,我已连接到ESC节点查询,通知ESC节点信息调整|通知已连接的另外的节点】的操作
    private boolean isNodeListUpdated;//上一次尝试是否已刷新过nodeList
    //首次是否已连接上任一个节点，用于决定此次任务是否要通知ESC
    private boolean connectSuccOnce;

    /**
     * @param sysName        系统名
     * @param localFile      本地文件路径
     * @param remoteFile     远程文件路径
     * @param config         配置类，包含连接参数等
     */
    public MultiFtpPut(String sysName, String localFile, String remoteFile, boolean scrtFlag, FtpClientConfig config) throws IOException, FtpException {
        // targetSystem and targetFileName are passed as null.
        this(sysName, localFile, remoteFile, null, scrtFlag, null, null, config);
    }

    /**
     * @param sysName        系统名
     * @param localFile      本地文件路径
     * @param remoteFile     远程文件路径
     * @param tranCode       交易代码
     * @param config         配置类，包含连接参数等
     */
    public MultiFtpPut(String sysName, String localFile, String remoteFile, String tranCode, boolean scrtFlag, FtpClientConfig config) throws IOException, FtpException {
        this(sysName, localFile, remoteFile, tranCode, scrtFlag, null, null, config);
    }

    /**
     * @param sysName        系统名
     * @param localFile      本地文件路径
     * @param remoteFile     远程文件路径
     * @param tranCode       交易代码
     * @param targetFileName 目标系统文件名
     * @param config         配置类，包含连接参数等
     */
    public MultiFtpPut(String sysName, String localFile, String remoteFile, String tranCode, boolean scrtFlag, String targetFileName, FtpClientConfig config) throws IOException, FtpException {
        this(sysName, localFile, remoteFile, tranCode, scrtFlag, null, targetFileName, config);
    }

    /**
     * @param sysName        系统名
     * @param localFile      本地文件路径
     * @param remoteFile     远程文件路径
     * @param tranCode       交易代码
     * @param targetSystem   目标系统名称
     * @param targetFileName 目标系统文件名
     * @param config         配置类，包含连接参数等
     */
    public MultiFtpPut(String sysName, String localFile, String remoteFile, String tranCode,
                       boolean scrtFlag, String targetSystem, String targetFileName, FtpClientConfig config) throws IOException, FtpException {

        this.sysName = sysName;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        this.targetSystem = targetSystem;
        this.targetFileName = targetFileName;
        this.config = config;
    }

    /**
     * Throws RuntimeException on bad input. The local file check tests existence only, so a
     * directory passes.
     */
    private void checkAndInit() throws IOException, FtpException {

        if (StringUtils.isEmpty(sysName)) {
            throw new RuntimeException("系统名称不能为空");
        }
        if (StringUtils.isAnyEmpty(config.getUid(), config.getPasswd())) {
            throw new RuntimeException("用户名或密码不能为空");
        }
        if (!new File(localFile).exists()) {
            throw new RuntimeException("本地文件不存在");
        }
        // The mapped name is used for the node lookup and the upload, so the list is fetched after
        // this swap.
        String _sysname = SysNameHelper.map(config, sysName);
        if (_sysname != null) {
            vsysName = sysName;
            sysName = _sysname;
        }

        List<Node> nodes = fetchDataNodeList();
        nodeList.clear();
        nodeList = nodes;
    }


    /**
     * 执行上传
     *
     * @return 为null代表失败
     */

    public String doPutFile() throws FtpException, IOException {
        // Returns null when every node fails without a rethrow. Some FtpExceptions and the
        // RuntimeExceptions from checkAndInit reach the caller.
        checkAndInit();

        // The end mark is set only on the null-return path.
        CapabilityDebugHelper.markCurrTime("mltdoPutFileBegin");

        List<Node> usedNodes = new ArrayList<Node>();

        ifUpdatedDataNodeList = false;
        connectSuccOnce = false;
        while (true) {
            boolean isBreak = true;
            isNodeListUpdated = false;

            for (Node node : nodeList) {
                // Set by doPutFileOne after a refetch, so the loop abandons the old list and
                // restarts on the new one.
                if (isNodeListUpdated) {
                    //从第一行开始重新尝试节点
                    isNodeListUpdated = false;
                    isBreak = false;
                    break;
                }

                // Skips nodes tried earlier in this call, even after the list is refetched.
                if (NodeHelper4Api.contains(usedNodes, node)) {
                    continue;
                }

                usedNodes.add(node);

                config.setServerIp(node.getIp());
                config.setPort(node.getFtpServPort());

                FtpPutReport report = new FtpPutReport(node.getName(), config.getServerIp(), config.getPort());
                reportList.add(report);
                try {
                    String putFile = doPutFileOne(report);
                    // Not connected moves to the next node. Connected but not authenticated, or
                    // flagged for an API update, ends the pass. A successful put returns at once.
                    // An authenticated put that failed falls through to the next node.
                    if (!report.isSussConnect())
                        continue;
                    //已连接但未认证或需升级API版本，不再尝试其他节点
                    if (!report.isAuth() || report.isToUpdateApiVersion())
                        break;
                    if (report.isSussPutFile())
                        return putFile;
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

                        if (isLockFileFail(e))
                            throw e;

                        if (e.getCause() instanceof SocketException)
                            throw e;
                    }
                } catch (Exception e) {
                    log.error("节点上传出错", e);
                    report.setErrMsg(e.toString());
                } finally {
                    // Done in finally so that a refresh forces another pass however the attempt
                    // ended.
                    if (isNodeListUpdated)
                        isBreak = false;
                }
            }

            // For example, if no node connected on the first pass, one forced refresh runs and is
            // marked done on config, and the next pass tries only new nodes. Once a connection or
            // refresh has happened, a completed pass returns null and one cut short by a refresh
            // loops again.
            if (connectSuccOnce || config.isDoneUpdateNodeInfoByOther()) {
                if (isBreak) {
                    CapabilityDebugHelper.markCurrTime("mltdoPutFileEnd");
                    return null;
                }
            } else {
                //尝试通知ESC从已连接节点更新信息
                log.debug("try updateNodeInfoByOther...");
                config.setDoneUpdateNodeInfoByOther(true);
                ClientHelper.forceUpdateDataNodeList(config, usedNodes);
                nodeList = fetchDataNodeList();
            }
        }
    }

    private String doPutFileOne(FtpPutReport report) throws FtpException, IOException {
        String logFileName = null;

        // Every option set on this instance is copied onto a new FtpPut for each attempt.
        FtpPut ftpPut = new FtpPut(localFile, remoteFile, tranCode, scrtFlag, false, config);
        ftpPut.setFileRename(fileRename);
        ftpPut.setSysname(sysName);
        ftpPut.setTranCode(tranCode);
        ftpPut.setCompressMode(compressMode);
        ftpPut.setPack(pack);
        ftpPut.setDontRoute(dontRoute);
        ftpPut.setByClient(byClient);
        ftpPut.setTargetSysname(targetSystem);
        ftpPut.setTargetFileName(targetFileName);

        try {
            // The first argument stays true until this run has reloaded the node list once.
            logFileName = ftpPut.doPutFile(!ifUpdatedDataNodeList, report, 0L);
        } finally {
            connectSuccOnce = ((connectSuccOnce) ? connectSuccOnce : report.isSussConnect());

            // Closing in finally releases the FtpPut even when doPutFile throws.
            ftpPut.close();

            // The list is reloaded at most once per run, and only when connected without a
            // successful put and the report's update result is 1.
            boolean canReloadNodelist = report.isSussConnect() && !report.isSussPutFile();
            if (canReloadNodelist && //已连接上节点，但上传文件失败
                    !ifUpdatedDataNodeList && report.getUpdateDataNodeListResult() == 1) {//结果为刷新了节点
                //本次刷新了nodelist,直接更新并设置已刷新标记，需从第一行开始尝试
                ifUpdatedDataNodeList = true;
                nodeList = fetchDataNodeList();
                isNodeListUpdated = true;
            }
        }

        return logFileName;
    }

    /**
     * Returns true for the auth error codes on which doPutFile tries the next node. A null code
     * gives false.
     */
    private boolean isAuthFail2Continue(FtpException e) {
        String code = e.getCode();
        return code != null && (code.equals("FTSE3009") || code.equals("FTSE3008") || code.equals("FTSE3007") || code.equals("FTSE2008"));
    }

    /**
     * Returns true for the lock-file codes that end the upload. It is checked only after
     * authentication succeeded.
     */
    private boolean isLockFileFail(FtpException e) {
        String code = e.getCode();
        return code != null && (code.equals("FTSE1003") || code.equals("FTSE1002"));
    }

    private List<Node> fetchDataNodeList() throws IOException, FtpException {
        List<Node> nodes = config.fetchDataNodeList(sysName);
        Node node = loadAndGetPreNode();
        // The previous-transfer node is appended, so it is tried after all nodes from config.
        if (node != null)
            nodes.add(node);

        return nodes;
    }

    private Node loadAndGetPreNode() {
        try {
            String localFileNameCfgPath = localFile + ".dcfscfg";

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
     * 设置压缩标志
     */
    public void compress(boolean compress) {
        // true selects "gzip" and false clears the mode. compress() is true for any non-null mode.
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

    public boolean isFileRename() {
        return fileRename;
    }

    public void setFileRename(boolean fileRename) {
        this.fileRename = fileRename;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    /**
     * Returns the live list, which keeps growing across doPutFile calls.
     */
    public List<FtpPutReport> getReportList() {
        return reportList;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public void setDontRoute(boolean dontRoute) {
        this.dontRoute = dontRoute;
    }

    public void setByClient(boolean byClient) {
        this.byClient = byClient;
    }

}
