/*
 * Spring AOP aspect run before each MainService.fromUrl call; when the second argument is a
 * ServiceDTO typed vtile in any letter case, it bumps a shared counter and warns with the call
 * number and whole seconds since timing began.
 */
package com.garralin.screenshot.aop;

import com.garralin.screenshot.dto.ServiceDTO;

import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class TestAop {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Raised only on vtile calls, so it stays 0 until the first one is logged.
     */
    AtomicInteger callCount = new AtomicInteger(0);

    Long startTime = System.currentTimeMillis();

    @Pointcut("execution(* com.garralin.screenshot.service.MainService.fromUrl(..))")
    public void aopWebLog() {
    }

    @Before("aopWebLog()")
    public void doBefore(JoinPoint joinPoint) {
        // While the counter is 0 each call restarts the clock, so the first logged vtile call
        // reports 0 s.
        if (callCount.get() == 0) {
            startTime = System.currentTimeMillis();
        }

        ServiceDTO param = methodBefore(joinPoint);

        // 开始打印请求日志
        if (param != null && "vtile".equalsIgnoreCase(param.getType())) {
            Long endTime = System.currentTimeMillis();
            // Whole seconds by integer division: 2500 ms logs as 2 s.
            logger.warn("第" + callCount.incrementAndGet() + "次调用:" +
                    (endTime - startTime) / 1000 + " s");
        }
    }

    /**
     * Returns null when there are fewer than two arguments or the second one is not a ServiceDTO.
     */
    public ServiceDTO methodBefore(JoinPoint joinPoint) {
        try {
            Object[] objs = joinPoint.getArgs();
            return (ServiceDTO) objs[1];
        } catch (Exception e) {
            return null;
        }

    }
}
