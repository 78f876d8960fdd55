/*
 * Downloads one remote file to a local path through FtpGet: when no mount node is set it runs a
 * retry loop, and when one is set it makes a single request to that mount node. The constructor
 * validates its inputs and may replace the system name with a mapped one, keeping the caller's
 * name as vsysName. Each attempt builds a fresh FtpGet and FtpGetReport, appends the report to
 * reportList and closes the FtpGet afterwards. The retry loop reads the report flags and the
 * exception code to decide whether to try again, stop or rethrow. setTranCode and setMountNodeName
 * must be called before doGetFile to take effect.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp2.client.helper.SysNameHelper;
import com.renribex.esb.ftp2.client.report.FtpGetReport;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFtpGet {
    private static final Logger log = LoggerFactory.getLogger(MultiFtpGet.class);

    /**
     * Becomes true once any file-system attempt reports a connection. Nothing resets it, so it
     * stays true for later doGetFile calls on the same instance.
     */
    boolean connectSuccOnce=false;
    private String remoteFileName;
    private String localFileName;
    private int scrtFlag;
    private String tranCode;

    private String sysName;
    private String vsysName;
    private String mountNodeName;
    private FtpClientConfig config;
    /**
     * Holds one report per attempt, in order, across every call. getReportList returns this live
     * list.
     */
    private List<FtpGetReport>reportList=new ArrayList<>();
    public MultiFtpGet(String sysName, String remoteFileName, String localFileName, int scrtFlag, FtpClientConfig config) throws IOException {
        this.sysName=sysName;
        this.remoteFileName = remoteFileName;
        this.localFileName = localFileName;
        this.scrtFlag = scrtFlag;
        this.config=config;
        checkAndInit();
    }

    private void checkAndInit() throws IOException {
        // The remote name must be an absolute path. Null, or a name such as "data/a.txt", fails
        // here before any connection is made.
        if(remoteFileName==null ||!remoteFileName.startsWith("/")){
            throw new RuntimeException("输入的远程文件名错误");
        }
        if(StringUtils.isEmpty(sysName)){
            throw new RuntimeException("系统名称不能为空");
        }
        // config is dereferenced here, so a null config fails with a NullPointerException rather
        // than this message.
        if(StringUtils.isAnyEmpty(config.getUid(),config.getPasswd())){
            throw new RuntimeException("用户名或密码不能为空");
        }

        // When SysNameHelper.map returns a name, transfers use that mapped name and the given one
        // is kept in vsysName. A null result leaves sysName unchanged and vsysName null.
        String _sysname= SysNameHelper.map(config,sysName);
        if(_sysname!=null){
            vsysName=sysName;
            sysName=_sysname;
        }

    }

    public boolean doGetFile()throws  FtpException,IOException {
        if (mountNodeName==null)
            return doGetFsFile();
        else
            return doGetMountFile();
    }
    /***
     * 执行多次请求文件
     * @return 是否获取成功
     * @throws FtpException
     * @throws IOException
     */
    private boolean doGetFsFile()throws  FtpException,IOException {
        boolean suss=false;
        // Each pass makes one attempt. A pass that did not connect jumps straight to the next pass
        // and skips the checks at the bottom. Any other outcome either returns, rethrows or
        // reaches the checks that end the loop.
        while (true){
            boolean isBreak=true;
            FtpGetReport report=new FtpGetReport();
            reportList.add(report);
            try{
                doGetFsFileOne(report);
                if(!report.isSussConnect()){
                    continue;
                }
                if(!report.isAuth())
                    break;
                // The loop stops without success, so the method returns false.
                if(report.isToUpdateApiVersion())
                    break;
                if(report.isSussGetFile()){
                    suss=true;
                    break;
                }
            }catch(FtpException e){
                // The exception's code and message are copied into the report, so callers can see
                // in getReportList why this attempt failed.
                log.trace("can ignore this err",e);
                report.setErrCode(e.getCode());
                report.setErrMsg(e.getMessage());
                //连接失败，重新尝试
                if(!report.isSussConnect()){
                    continue;
                }

                //需要更新api版本
                if(report.isToUpdateApiVersion())
                    throw e;

                // Only the four codes listed in isAuthFail2Continue lead to another attempt after
                // the connection succeeded.
                if(isAuthFail2Continue(e))
                    continue;

                if(!report.isAuth()){
                    throw e;
                }
                // A failure caused by a SocketException after connecting is rethrown instead of
                // being retried.
                if(e.getCause() instanceof SocketException){
                    throw e;
                }
            }catch(Exception e){
                // Other exceptions are logged and swallowed. The pass then falls through to the
                // checks below, so the method returns false.
                log.error("",e);
            }
            if(!connectSuccOnce){
                log.debug("connect failed!");
                break;
            }
            // isBreak is set true at the start of every pass, so any pass that reaches here ends
            // the loop.
            if(isBreak){
                break;
            }
        }
        return suss;

    }


    private void doGetFsFileOne(FtpGetReport report)throws FtpException,IOException {
        FtpGet ftpGet=new FtpGet(remoteFileName, localFileName, tranCode, scrtFlag, config);
        ftpGet.setSysname(sysName);
        ftpGet.setTranCode(tranCode);
        try {
            ftpGet.doGetFile(report);
        }
        finally {
            // This runs in finally, so a connection made before doGetFile throws is still
            // recorded, and the FtpGet is always closed.
            connectSuccOnce= connectSuccOnce ||report.isSussConnect();
            ftpGet.close();;
        }
    }

    /***
     * 从挂载节点请求一次文件
     * @return 是否获取成功
     * @throws FtpException
     * @throws IOException
     */
    private boolean doGetMountFile()throws  FtpException,IOException {
        // Makes only one attempt. No report flags are updated from the exception, and an
        // FtpException is rethrown to the caller.
        FtpGetReport report = null;
        FtpException lastException = null;
        try {
            report = getMountFileOnce();
            if(! report.isSussConnect())
                return false;
            else
                return report.isSussGetFile();
        } catch (FtpException e) {
                lastException = e;
        }
        if(lastException!=null)
            throw lastException;
        return false;
    }

    private FtpGetReport getMountFileOnce() throws FtpException {
        FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, scrtFlag, config);
        ftpGet.setSysname(sysName);
        ftpGet.setTranCode(tranCode);
        ftpGet.setMountNodeName(mountNodeName);
        // The report is added to the list before the attempt, so a failed attempt stays in
        // getReportList.
        FtpGetReport report = new FtpGetReport("");
        reportList.add(report);
        try {
            ftpGet.doGetFile(report);
        } finally {
            ftpGet.close();
        }
        return report;
    }

    /***
     * 带错误码的认证错误继续重试
     * @param e
     * @return 是否继续
     */
    private boolean isAuthFail2Continue(FtpException e){
        // A null code returns false, so that exception is not retried.
        String code=e.getCode();
        if(code!=null && (code.equals("FTSE3009") || code.equals("FTSE3008") || code.equals("FTSE3007") || code.equals("FTSE2008")))
            return true;
        else
            return false;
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

    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
    }

    public List<FtpGetReport> getReportList() {
        return reportList;
    }
}
