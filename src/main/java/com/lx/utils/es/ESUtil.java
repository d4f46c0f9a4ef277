/*
 * Asynchronous log shipper to Elasticsearch. offer hands each message to a shared thread pool,
 * which appends it to an in-memory queue trimmed near 9000 entries. A single endless task, started
 * with the singleton, drains that queue in batches of up to 500 and writes each batch to a daily
 * index.
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.es.entity.EsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESUtil {
    private static final Logger log = LoggerFactory.getLogger(ESUtil.class);

    /**
     * Four core threads, eight at most, and 5000 waiting tasks; when the queue is full the oldest
     * waiting task is discarded. The drain loop permanently occupies one thread.
     */
    private final static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(4, 8,
            10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5000), new ThreadPoolExecutor.DiscardOldestPolicy() );

    private final static LinkedBlockingQueue<EsInfo> QUEUES = new LinkedBlockingQueue<>();

    private static volatile ESUtil esUtil = null;

    private ESUtil(){}

    public static ESUtil getInstance(){
        if(esUtil==null){
            synchronized (ESUtil.class){
                if(esUtil==null){
                    esUtil = new ESUtil();
                    // start runs once, inside the lock, so only one drain loop exists.
                    esUtil.start();
                }
            }
        }
        return esUtil;
    }

    /**
     * 推送日志
     * @param msg
     */
    public void offer(EsInfo msg){
         threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //无节点信息 无索引信息
                    if(LX.isEmpty(msg.getEsHosts()) || LX.isEmpty(msg.getIndex())){
                        // Messages without hosts or an index are silently dropped.
                        return;
                    }

                    // One oldest entry is removed when the size is above 9000, keeping the backlog
                    // near that limit.
                    if (QUEUES.size() > 9000) {
                        QUEUES.poll();
                    }


                    QUEUES.offer(msg);
                } catch (Exception e) {
                }
            }
        });

    }


    /**
     * 落库
     */
    private void start() {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> ls = null;
                while (true) {
                    try {
                        ls = new ArrayList<>(500);

                        EsInfo e = null;
                        for(int j = 0 ; j< 500; j++){
                            // Waits up to five seconds per message; an empty wait ends the batch
                            // early, so partial batches still get flushed.
                            EsInfo msg = QUEUES.poll(5, TimeUnit.SECONDS);
                            if(msg==null){
                                break;
                            }
                            e = msg;
                            ls.add(msg.getMsg());
                        }

                        //保存到es
                        if(ls.size()>0){
                            // The whole batch uses the hosts, credentials, index and type of its
                            // last message; the index name gets the current date appended in
                            // yyyyMMdd form.
                            ElasticLowerClient.getInstance(e.getEsHosts(),e.getUsername(),e.getPassword())
                                    .insertList(ls,e.getIndex()+LX.getDate("yyyyMMdd"),e.getType());
                        }

                    }catch (Exception e){
                        // A failed batch is logged and dropped, and the loop carries on.
                        log.info("上传日志失败!",e);

                    }

                }
            }
        });
    }


    private static void sleep(long t){
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
