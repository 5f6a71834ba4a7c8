/*
 * Declares an OpenFeign client for the service registered as mispt-report, used to insert, copy
 * and batch-delete reports and to save cached data. Each call puts the token as the last path
 * segment. The nested ReportClientConfig takes the place of FeignConfig for this client: it sets
 * 20-second connect and read timeouts and adds a Modulecode header to every outgoing request.
 * ReportClientFallBack answers calls that fall back.
 */
package com.prirera.data.resource.client;

import com.prirera.data.center.entity.dto.resource.report.UReportDTO;
import com.prirera.data.resource.fallback.ReportClientFallBack;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;

import feign.Request;
import feign.RequestInterceptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@FeignClient(value = "mispt-report"
        ,fallback = ReportClientFallBack.class
        ,configuration = ReportClient.ReportClientConfig.class)
public interface ReportClient {

    /**
     * 新建报表
     * @param report
     * @return
     */
    @RequestMapping(value = "/mispt-report/extend/insertReport/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<UReportDTO> insertReport(@RequestBody UReportDTO report,@PathVariable(name = "tokenId") String tokenId);

    /**
     * 复制报表
     * @param reportDTO
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-report/extend/copyReport/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<UReportDTO> copyReport(@RequestBody UReportDTO reportDTO, @PathVariable(name = "tokenId") String tokenId);

    /**
     * 批量删除报表
     * @param ids
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-report/extend/deleteBatch/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> deleteBatch(@RequestBody List<Long> ids, @PathVariable(name = "tokenId") String tokenId);

    /**
     * 历史数据迁移
     * @param param
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/mispt-report/extend/saveCache/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<String> saveCache(@RequestBody Map<String, Object> param,
                                          @PathVariable(name = "tokenId") String tokenId);

    //===============================设置调用超时===========================================
    class ReportClientConfig {

        /**超时时间*/
        private static final int DEFAULT_CONNECT_TIME_OUT = 20000;
        /**
         * feignOptions passes both timeouts with TimeUnit.MILLISECONDS, so 20000 means 20 seconds
         * to connect and 20 seconds waiting for data.
         */
        private static final int DEFAULT_READ_TIME_OUT = 20000;

        /**
         * Registered only in this client's context, so it replaces the default Request.Options for
         * ReportClient alone.
         */
        @Bean
        Request.Options feignOptions() {
            // The final true tells Feign to follow HTTP redirects on these calls.
            return new Request.Options(DEFAULT_CONNECT_TIME_OUT, TimeUnit.MILLISECONDS, DEFAULT_READ_TIME_OUT, TimeUnit.MILLISECONDS, true);
        }

        /**
         * FeignClient 发起请求前添加请求头
         * @return
         */
        @Bean
        public RequestInterceptor requestInterceptor() {
            // The lambda runs once for each request this client sends, before the request goes
            // out. The module code is therefore fetched per call rather than fixed when the bean
            // is created.
            return requestTemplate -> {
                // 请求头添加moduleCode
                requestTemplate.header("Modulecode", HeaderInterceptor.getModuleCode());
            };
        }

    }
}
