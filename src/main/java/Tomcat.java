/*
 * Connects to a remote JMX endpoint over RMI, reads JVM memory and Tomcat MBean attributes, and
 * prints them as one delimited record on standard output. main parses flags into the static
 * fields, opens the connection into the shared server field when the style is RemoteJMX, then
 * ExecuteTask dispatches on the task type to one Get method. Parsing, connecting and the task must
 * run in that order, because every Get method reads server. Attribute reports separate key=value
 * pairs with "$", name listings with "*@", and every record sits between FileSplitFlag and
 * EndSplitFlag. Errors go to standard error in the same wrapping, and the process exits with
 * status 0 either way.
 */
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Tomcat {
    static String strHost = new String();
    static String strPort = new String();
    static String strUrl = new String();
    static String strUserName = new String();
    static String strPwd = new String();
    static String strConnStyle = new String();
    static String strTaskType = new String();
    /**
     * The literal text "null" means no -C flag was given; ExecuteTask compares against it to
     * choose a name listing instead of a detail report.
     */
    static String strTaskParam = new String("null");
    /**
     * Stays null until initConnection_Remote succeeds, and every attribute read and query goes
     * through it.
     */
    static MBeanServerConnection server;

    /**
     * 分析传入的参数
     * @param args 参数
     */
    private static void ProcessInput(String[] args) {
        int k;

        //****************************************************************
        //首先分析输入参数
        //****************************************************************
        if ((args.length) < 1)
            die("no parameter");

        // 获取传入的参数
        for (k = 0; k < args.length; k++) {
            // Each flag consumes the next argument by pre-incrementing k, so the loop's own k++
            // then moves past the value. For example, {"-I","h","-p","9000"} sets strHost at k=1
            // and strPort at k=3. Unknown arguments are skipped. -U and -P ignore a missing value,
            // while the other flags call die.
            if (args[k].equals("-U")) {
                if (++k < args.length) {
                    strUserName = args[k];
                }
            } else if (args[k].equals("-P")) {
                if (++k < args.length)
                    strPwd = args[k];
            } else if (args[k].equals("-I")) {
                if (++k < args.length)
                    strHost = args[k];
                else
                    die("no host address");
            } else if (args[k].equals("-T")) {
                if (++k < args.length)
                    strTaskType = args[k];
                else
                    die("no task type");
            } else if (args[k].equals("-S")) {
                if (++k < args.length)
                    strConnStyle = args[k];
                else
                    die("no task type");
            } else if (args[k].equals("-p")) {
                if (++k < args.length)
                    strPort = args[k];
                else
                    die("no port");
            } else if (args[k].equals("-C")) {
                if (++k < args.length)
                    strTaskParam = args[k];
                else
                    die("no task param");
            }
        }
        if (strHost.isEmpty()) die("Host is empty.");
        if (strPort.isEmpty()) die("Port is empty.");
        if (strConnStyle.isEmpty()) die("Connection Style is empty.");
        if (strTaskType.isEmpty()) die("TaskType is empty.");
        if (strTaskParam.isEmpty()) die("TaskParam is empty.");
    }

    /**
     * The error text is wrapped in the same markers as normal output, and the exit status is 0, so
     * callers must detect failure from the stderr text. Because System.exit never returns, code
     * after any die call does not run.
     */
    public static void die(String strMsg) {
        System.err.println("FileSplitFlagError=" + strMsg + "EndSplitFlag");
        System.exit(0);
    }

    /**
     * 通过远程的JMX进行连接
     * @throws java.lang.Exception 抛出异常
     */
    private static void initConnection_Remote() throws Exception {
        strUrl = "service:jmx:rmi:///jndi/rmi://" + strHost + ":" + strPort + "/jmxrmi";

        try
        {
            JMXServiceURL url = new JMXServiceURL(strUrl);
            Map map = new HashMap();
            // The user name and password are passed as the two-element array that
            // JMXConnector.CREDENTIALS expects, even when both are empty.
            String[] credentials = new String[]{strUserName,
                    strPwd};
            // The credentials are the String array {user, password}.
            map.put(JMXConnector.CREDENTIALS, credentials);
            JMXConnector connector = JMXConnectorFactory.connect(url, map);
            server = connector.getMBeanServerConnection();
        } catch (Exception e) {
            // A failed connection ends the process here, so ExecuteTask never runs while server is
            // null.
            die(e.toString());
        }
    }

    private static void ProcessParameter(String[] args) {
        ProcessInput(args);
    }

    /**
     * Task names are matched case-sensitively. "depend" prints only Connection=OK, which can only
     * be reached after the connection succeeded, so it serves as a reachability check.
     */
    private static void ExecuteTask() throws Exception {
        if (strTaskType.compareTo("depend") == 0) {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("FileSplitFlag");
            stringbuffer.append("Connection=OK").append("$");
            stringbuffer.append("EndSplitFlag");
            System.out.println(stringbuffer.toString());
        } else if (strTaskType.compareTo("JVMInfo") == 0) {// 获取java.lang:type=Memory对应JVM的内存使用情况
            GetJVMInfo();
        } else if (strTaskType.compareTo("RequestProcessor") == 0) {
            if (strTaskParam.compareTo("null") == 0) {
                GetRequestProcessor();
            } else {
                GetRequestProcessor(strTaskParam);
            }
        } else if (strTaskType.compareTo("ThreadPool") == 0) {
            if (strTaskParam.compareTo("null") == 0) {
                GetThreadPool();
            } else {
                GetThreadPool(strTaskParam);
            }
        } else if (strTaskType.compareTo("Manager")==0){
            if (strTaskParam.compareTo("null")==0){
                GetManager();
            }else {
                GetManager(strTaskParam);
            }
        } else {
            die("task type \"" + strTaskType + "\" is unknow.");
        }
    }

    /**
     * 以float的形式获取某一个节点的信息
     *
     * @param Obj 对象名称
     * @param strAttr 观察的对象
     * @return float返回值
     * @throws Exception 抛出异常
     */
    private static Float getAttr_f(ObjectName Obj, String strAttr) throws Exception {

        // The attribute is converted through its string form, so any value whose text parses as a
        // float works; non-numeric text throws NumberFormatException.
        return Float.parseFloat(String.valueOf(server.getAttribute(Obj, strAttr)));
    }

    /**
     * 以object的形式获取某一节点的信息
     *
     * @param Obj 对象名称
     * @param strAttr 观察的对象
     * @return object返回值
     * @throws Exception 抛出异常
     */
    private static Object getAttr(ObjectName Obj, String strAttr) throws Exception {
        return server.getAttribute(Obj, strAttr);
    }

    /**
     * 获取java.lang:type=Memory, 获取JVM的内存使用情况
     *
     * @throws Exception 抛出异常
     */
    private static void GetJVMInfo() throws Exception {
        ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
        MemoryUsage heapMemoryUsage;
        double dHeapMaxMemory;
        double dHeapCommitMemory;
        double dHeapUsedMemory;
        double dHeapUsageMemory = 0;

        MemoryUsage nonheapMemoryUsage;
        double dNonHeapMaxMemory;
        double dNonHeapCommitMemory;
        double dNonHeapUsedMemory;
        double dNonHeapUsageMemory = 0;

        // 获取heap属性
        heapMemoryUsage = MemoryUsage.from((CompositeDataSupport) getAttr(memoryObjName,
                "HeapMemoryUsage"));

        // Byte counts are divided twice by 1024 to give MiB as a double; 536870912 bytes becomes
        // 512.0. When the maximum is undefined, MemoryUsage reports -1, which prints as about
        // -9.5E-7.
        dHeapMaxMemory = heapMemoryUsage.getMax() / 1024.0 / 1024.0;

        dHeapCommitMemory = heapMemoryUsage.getCommitted() / 1024.0 / 1024.0;

        dHeapUsedMemory = heapMemoryUsage.getUsed() / 1024.0 / 1024.0;
        // Usage is a percentage of committed memory, not of the maximum; 256 MiB used of 512
        // committed gives 50.0. The guard leaves 0 when nothing is committed, avoiding a division
        // by zero.
        if (dHeapCommitMemory > 0)
            dHeapUsageMemory = dHeapUsedMemory * 100.0 / dHeapCommitMemory;

        // 获取nonHeap属性
        nonheapMemoryUsage = MemoryUsage.from((CompositeDataSupport) getAttr(memoryObjName,"NonHeapMemoryUsage"));

        dNonHeapMaxMemory = nonheapMemoryUsage.getMax() / 1024.0 / 1024.0;

        dNonHeapCommitMemory = nonheapMemoryUsage.getCommitted() / 1024.0 / 1024.0;

        dNonHeapUsedMemory = nonheapMemoryUsage.getUsed() / 1024.0 / 1024.0;

        if (dNonHeapCommitMemory > 0)
            dNonHeapUsageMemory = dNonHeapUsedMemory * 100.0 / dNonHeapCommitMemory;

        // 显示最大、分配、已用heap内存以及非堆内存的情况
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");
        stringbuffer.append("HeapMaxMemory=").append(dHeapMaxMemory).append("$");
        stringbuffer.append("HeapCommitMemory=").append(dHeapCommitMemory).append("$");
        stringbuffer.append("HeapUsedMemory=").append(dHeapUsedMemory).append("$");
        stringbuffer.append("HeapUsageMemory=").append(dHeapUsageMemory).append("$");
        stringbuffer.append("NonHeapMaxMemory=").append(dNonHeapMaxMemory).append("$");
        stringbuffer.append("NonHeapCommitMemory=").append(dNonHeapCommitMemory).append("$");
        stringbuffer.append("NonHeapUsedMemory=").append(dNonHeapUsedMemory).append("$");
        stringbuffer.append("NonHeapUsageMemory=").append(dNonHeapUsageMemory).append("$");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 获取所有的RequestProcessor的name
     *
     * @throws Exception 抛出异常
     */
    private static void GetRequestProcessor() throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");

        // The trailing wildcard matches every GlobalRequestProcessor MBean, whatever its other key
        // properties are.
        ObjectName queryObj = new ObjectName("Catalina:type=GlobalRequestProcessor,*");
        Set ObjIns = server.queryMBeans(queryObj, null);
        Iterator itIns = ObjIns.iterator();

        int nLen = ObjIns.size();
        // Entries are numbered from 0 in the set's iteration order, so an index does not reliably
        // identify the same processor across runs. The name itself is what the detail overload
        // expects back.
        for (int i = 0; (itIns.hasNext()) && (i < nLen); i++) {
            // Only the name key property is printed, exactly as it appears in the ObjectName,
            // including any quotes.
            stringbuffer.append("RequestProcessorName").append(i).append("=").append(((ObjectInstance) itIns.next()).getObjectName().getKeyProperty("name"));
            stringbuffer.append("*@");
        }

        // An empty query still prints a normal record on stdout, carrying error=ElementIsNull
        // instead of names.
        if (nLen == 0)
            stringbuffer.append("error=ElementIsNull");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 指定RequestProcessor的name,获取它的request信息
     * @param strPara 传入的name参数
     * @throws Exception 抛出异常
     */
    private static void GetRequestProcessor(String strPara) throws Exception {
        // The parameter is concatenated into the ObjectName unchanged, so it must match the listed
        // name exactly, quotes included. Otherwise construction or getAttribute throws, and main
        // reports the exception.
        ObjectName ObjTmp = new ObjectName("Catalina:type=GlobalRequestProcessor,name=" + strPara);

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");
        stringbuffer.append("maxTime=").append(getAttr(ObjTmp, "maxTime")).append("$");
        stringbuffer.append("processingTime=").append(getAttr(ObjTmp, "processingTime")).append("$");
        stringbuffer.append("requestCount=").append(getAttr(ObjTmp, "requestCount")).append("$");
        stringbuffer.append("errorCount=").append(getAttr(ObjTmp, "errorCount")).append("$");
        // The cast requires the attribute to be a Long, otherwise ClassCastException reaches main.
        // The byte total is then scaled to MiB like the memory figures.
        stringbuffer.append("bytesReceived=").append((Long)getAttr(ObjTmp, "bytesReceived") / 1024.0 / 1024.0).append("$");
        stringbuffer.append("bytesSent=").append((Long)getAttr(ObjTmp, "bytesSent") / 1024.0 / 1024.0).append("$");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 获取所有的ThreadPool的name
     * @throws Exception 抛出异常
     */
    private static void GetThreadPool() throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");

        // Works like the request-processor listing, but matches ThreadPool MBeans.
        ObjectName queryObj = new ObjectName("Catalina:type=ThreadPool,*");
        Set ObjIns = server.queryMBeans(queryObj, null);
        Iterator itIns = ObjIns.iterator();

        int nLen = ObjIns.size();
        for (int i = 0; (itIns.hasNext()) && (i < nLen); i++) {
            stringbuffer.append("ThreadPoolName").append(i).append("=").append(((ObjectInstance) itIns.next()).getObjectName().getKeyProperty("name"));
            stringbuffer.append("*@");
        }

        if (nLen == 0)
            stringbuffer.append("error=ElementIsNull");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 指定ThreadPool的name,获取它的线程池参数信息
     * @param strPara 传入的name参数
     * @throws Exception 抛出异常
     */
    private static void GetThreadPool(String strPara) throws Exception {
        // Reads three thread counts from the pool named exactly as the listing printed it; the
        // values are appended as returned.
        ObjectName ObjTmp = new ObjectName("Catalina:type=ThreadPool,name=" + strPara);

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");
        stringbuffer.append("maxThreads=").append(getAttr(ObjTmp, "maxThreads")).append("$");
        stringbuffer.append("currentThreadCount=").append(getAttr(ObjTmp, "currentThreadCount")).append("$");
        stringbuffer.append("currentThreadsBusy=").append(getAttr(ObjTmp, "currentThreadsBusy")).append("$");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 获取所有的Manager
     * @throws Exception 抛出异常
     */
    private static void GetManager() throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");

        ObjectName queryObj = new ObjectName("Catalina:type=Manager,*");
        Set ObjIns = server.queryMBeans(queryObj, null);
        Iterator itIns = ObjIns.iterator();

        int nLen = ObjIns.size();
        for (int i = 0; (itIns.hasNext()) && (i < nLen); i++) {
            ObjectInstance itTmp = (ObjectInstance) itIns.next();
            // Each manager is identified by its path and host keys in the form path(host), for
            // example /app(localhost). GetManager(String) parses that same form.
            stringbuffer.append("ManagerName").append(i).append("=").append(itTmp.getObjectName().getKeyProperty("path")+"("+itTmp.getObjectName().getKeyProperty("host")+")");
            stringbuffer.append("*@");
        }

        if (nLen == 0)
            stringbuffer.append("error=ElementIsNull");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 指定Manager,获取它的会话参数信息
     * @param strPara 传入的name参数
     * @throws Exception 抛出异常
     */
    private static void GetManager(String strPara) throws Exception {
        // Splits "/app(localhost)" at pos=4 into path "/app" and host "localhost". Input without
        // "(" makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException,
        // which main reports. The local strHost hides the static field only inside this method.
        int pos = strPara.indexOf("(");
        String strPath =strPara.substring(0,pos);
        String strHost = strPara.substring(pos+1,strPara.indexOf(")"));
        ObjectName ObjTmp = new ObjectName("Catalina:type=Manager,path="+strPath+",host="+strHost);

        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("FileSplitFlag");
        stringbuffer.append("maxActiveSessions=").append(getAttr(ObjTmp, "maxActiveSessions")).append("$");
        stringbuffer.append("activeSessions=").append(getAttr(ObjTmp, "activeSessions")).append("$");
        stringbuffer.append("duplicates=").append(getAttr(ObjTmp, "duplicates")).append("$");
        stringbuffer.append("sessionCounter=").append(getAttr(ObjTmp, "sessionCounter")).append("$");
        stringbuffer.append("expiredSessions=").append(getAttr(ObjTmp, "expiredSessions")).append("$");
        stringbuffer.append("rejectedSessions=").append(getAttr(ObjTmp, "rejectedSessions")).append("$");
        stringbuffer.append("EndSplitFlag");
        System.out.println(stringbuffer.toString());
    }

    /**
     * 显示属性
     *
     * @throws Exception 抛出异常
     */
    private static void GetPropertyName(ObjectInstance ObjIns) throws Exception {
        // Prints a leading newline, then one line per attribute of the instance, giving its name,
        // type and description separated by three spaces.
        System.out.print("\n");

        MBeanInfo mbInfo = server.getMBeanInfo(ObjIns.getObjectName());
        MBeanAttributeInfo[] mbAttributes = mbInfo.getAttributes();
        int nAttrCount = mbAttributes.length;

        for (int nIndex = 0; nIndex < nAttrCount; nIndex++) {
            String strAttrName = mbAttributes[nIndex].getName();
            String strAttrType = mbAttributes[nIndex].getType();
            String strAttrDes = mbAttributes[nIndex].getDescription();

            String strPrint = strAttrName + "   " + strAttrType + "   " + strAttrDes;
            System.out.print(strPrint);
            System.out.print("\n");
        }
    }

    /**
     * Runs the phases in the order the static state requires: flags first, then the connection,
     * then the task.
     */
    public static void main(String[] args) throws Exception {
        try {
            ProcessParameter(args);

            if (strConnStyle.equals("RemoteJMX")) {
                initConnection_Remote();
            } else {
                die("Invalid connection type.");
            }
            ExecuteTask();
        } catch (Exception e) {
            // The match is on the exact text, so it only catches a NullPointerException that has
            // no message. Both branches exit with status 0 and write the error to stderr in the
            // usual wrapping.
            if (e.toString().equals("java.lang.NullPointerException")) {
                System.err.println("FileSplitFlagError=" + "Exception: " + e.toString() + ",parameter may be null" + "$EndSplitFlag");
                System.exit(0);
            }
            System.err.println("FileSplitFlagError=" + "Exception: " + e.toString() + "$EndSplitFlag");
            System.exit(0);
        }
    }
}
