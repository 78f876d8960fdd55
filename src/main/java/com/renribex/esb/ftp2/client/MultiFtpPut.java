/*
 * Uploads a local file through FtpPut, retrying according to each FtpPutReport and the
 * FtpException code, and returns the remote file name from the successful attempt, or null. The
 * constructor checks the system name, the credentials and that the local file exists, and maps the
 * system name through SysNameHelper. With an empty targetSystem, FtpPut receives tranCode;
 * otherwise targetSystem goes in the same constructor position and tranCode is not set. The rename
 * control from setRename or setFileRenameCtrl is passed to every attempt, and each attempt's
 * report is appended to reportList.
 */
package com.renribex.esb.ftp2.client;

import com.renribex.esb.ftp.common.error.FtpException;
import com.renribex.esb.ftp.common.helper.CapabilityDebugHelper;
import com.renribex.esb.ftp2.client.helper.SysNameHelper;
import com.renribex.esb.ftp2.client.report.FtpPutReport;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiFtpPut {
    private static final Logger log = LoggerFactory.getLogger(MultiFtpPut.class);


    private String sysName;
    private String vsysName;
    private String localFile;
    private String remoteFile;
    private int scrtFlag;
    private String tranCode;
    private String targetSystem;
    private FtpClientConfig config;

    private String fileRenameCtrl;
    private List<FtpPutReport>reportList=new ArrayList<>();


    /**
     * Reset at the start of each doPutFile and set from each attempt's report in doPutFileOne.
     */
    private boolean connectSuccOnce;

    public MultiFtpPut(String sysName, String localFile, String remoteFile, int scrtFlag, FtpClientConfig config) throws IOException {
        // The shorter constructors pass null for tranCode, and this one also passes null for
        // targetSystem.
        this(sysName, localFile, remoteFile, null, null,scrtFlag, config);
    }

    public MultiFtpPut(String sysName, String localFile, String remoteFile, String targetSystem, int scrtFlag, FtpClientConfig config) throws IOException {
        this(sysName, localFile, remoteFile, null, targetSystem,scrtFlag, config);
    }

    public MultiFtpPut(String sysName, String localFile, String remoteFile, String tranCode,String targetSystem, int scrtFlag, FtpClientConfig config) throws IOException {
        this.sysName=sysName;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        this.tranCode = tranCode;
        this.targetSystem = targetSystem;
        this.scrtFlag = scrtFlag;
        this.config=config;

        checkAndInit();
    }

    private void checkAndInit() throws IOException {

        if(StringUtils.isEmpty(sysName)){
            throw new RuntimeException("系统名称不能为空");
        }
        if(StringUtils.isAnyEmpty(config.getUid(),config.getPasswd())){
            throw new RuntimeException("用户名或密码不能为空");
        }
        // Only existence is checked, so a directory path also passes. A null localFile makes the
        // File constructor throw a NullPointerException.
        File file=new File(localFile);
        if(!file.exists()){
            throw new RuntimeException("本地文件不存在");
        }
        String _sysname=SysNameHelper.map(config,sysName);
        if(_sysname!=null){
            vsysName=sysName;
            sysName=_sysname;
        }

    }


    /***
     * 执行多次上传文件
     * @return 上传后的文件名，失败时为null
     * @throws FtpException
     * @throws IOException
     */
    public String doPutFile()throws  FtpException,IOException {
        // The end mark is set only when the loop breaks. It is not set when a file name is
        // returned or an exception is thrown.
        CapabilityDebugHelper.markCurrTime("mltdoPutFileBegin");
        connectSuccOnce=false;
        while (true){
            boolean isBreak=true;
            FtpPutReport report=new FtpPutReport("");
            reportList.add(report);
            try{
                String rpFile=doPutFileOne(report);
                if(!report.isSussConnect()){
                    continue;
                }
                // A missing authorization or a required API update stops the loop, and null is
                // returned.
                if(!report.isAuth() || report.isToUpdateApiVersion())
                    break;
                // The attempt connected and was authorized but did not store the file, so another
                // attempt starts.
                if(!report.isSussPutFile()){
                    continue;
                }
                return rpFile;
            }catch(FtpException e){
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

                // These are the same four codes that the download side retries.
                if(isAuthFail2Continue(e))
                    continue;

                if(!report.isAuth()){
                    throw e;
                }
                //文件加锁失败，不再执行
                if(isLockFileFail(e)){
                    throw e;
                }
                // A failure caused by a SocketException after connecting is rethrown rather than
                // retried.
                if(e.getCause() instanceof SocketException){
                    throw e;
                }
            }catch(Exception e){
                // Other exceptions are logged and swallowed, and the loop ends through the checks
                // below with a null result.
                log.error("",e);
            }
            if(!connectSuccOnce){
                log.debug("connect failed!");
                break;
            }
            // isBreak is always true at this point, so the loop ends here.
            if(isBreak){
                break;
            }
        }
        CapabilityDebugHelper.markCurrTime("mltdoPutFileEnd");
        return null;
    }

    /***
     * 执行一次上传文件
     * @param report
     * @return 上传后的文件名
     * @throws FtpException
     * @throws IOException
     */
    private String doPutFileOne(FtpPutReport report)throws  FtpException,IOException {
        FtpPut ftpPut;
        // For example, targetSystem null or "" builds FtpPut with tranCode, while "SYS1" builds it
        // with that value and skips setTranCode.
        if(StringUtils.isEmpty(targetSystem))
            ftpPut=new FtpPut(localFile, remoteFile, tranCode, scrtFlag,config);
        else
            ftpPut=new FtpPut(localFile, remoteFile, targetSystem, scrtFlag,config);

        ftpPut.setFileRenameCtrl(fileRenameCtrl);
        ftpPut.setSysname(sysName);
        if(StringUtils.isEmpty(targetSystem)) ftpPut.setTranCode(tranCode);
        try {
            return ftpPut.doPutFile(report);
        }finally {
            // This runs in finally so a connection made before an exception is still counted, and
            // the FtpPut is always closed.
            connectSuccOnce= connectSuccOnce ||report.isSussConnect();
            ftpPut.close();
        }
    }

    /***
     * 带错误码的认证错误继续重试
     * @param e
     * @return 是否继续
     */
    private boolean isAuthFail2Continue(FtpException e){
        String code=e.getCode();
        if(code!=null && (code.equals("FTSE3009") || code.equals("FTSE3008") || code.equals("FTSE3007") || code.equals("FTSE2008")))
            return true;
        else
            return false;
    }
    /**
     * Only FTSE1003 and FTSE1002 match. doPutFile rethrows these instead of retrying.
     */
    private boolean isLockFileFail(FtpException e){
        String code=e.getCode();
        if(code!=null && (code.equals("FTSE1003") || code.equals("FTSE1002")))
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

    public void setRename(boolean isRename) {
        // true stores "1" and false stores "0". The value is passed unchanged to each later
        // FtpPut.
        this.fileRenameCtrl = (isRename?"1":"0");
    }
    public void setFileRenameCtrl(String fileRenameCtrl) {
        this.fileRenameCtrl = fileRenameCtrl;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public List<FtpPutReport> getReportList() {
        return reportList;
    }
}
