/*
 * Builds one screenshot image of a bounding box from a list of map service descriptions. Each JSON
 * entry becomes a ServiceDTO: "wmts" and "vtile" entries fetch their capabilities document once
 * into the static metaMap and then get a tile level and resolution, while "wms" entries become a
 * ready GetMap URL. For each service an ImageCutter turns the tile grid origin and resolution into
 * a pixel crop window. Tiles are then downloaded on the shared executor, stitched into one canvas
 * per service, cropped and stacked, either in this JVM, through the native ImageSynthesis splicer,
 * or by a remote clip service that receives the same Param as JSON. ImageDrawer then draws the
 * requested geometry, optional logo and text marks are painted, and the byte variants encode PNG,
 * JPEG or webp. initThreadPool sets up the executor, the logo and the native library after Spring
 * injects the @Value fields.
 */
package com.garralin.screenshot.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.util.HttpClientUtil;
import com.garralin.cloudquery.util.MyUtil;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.TimeService;
import com.garralin.cloudquery.util.XmlUtil;
import com.garralin.image.synthesis.ImageSynthesis;
import com.garralin.image.synthesis.VectorString;
import com.garralin.screenshot.cs.CutInfo;
import com.garralin.screenshot.cs.Param;
import com.garralin.screenshot.cs.ServiceInfo;
import com.garralin.screenshot.cs.TileInfo;
import com.garralin.screenshot.dto.ImageDiyDTO;
import com.garralin.screenshot.dto.MatrixCache;
import com.garralin.screenshot.dto.MatrixDTO;
import com.garralin.screenshot.dto.ServiceDTO;
import com.garralin.screenshot.dto.SimgleImageInfo;
import com.garralin.screenshot.dto.SimplePoint;
import com.garralin.screenshot.dto.TempResult;
import com.idrsolutions.image.png.PngEncoder;
import com.sixlegs.png.PngImage;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring keeps one instance of this bean, so the executor, waterMark, callCount and the
 * configuration fields are shared by every concurrent screenshot request.
 */
@Service
public class MainService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each RATIO pair is a factor that getResolution multiplies a tile matrix ScaleDenominator by.
     * The WGS_ value applies to srids other than 3857, 102100 and 900913, the MERCATOR_ value to
     * those three, and the flag string picks the pair; for example 1000000 × 0.00028 gives 280 map
     * units per pixel.
     */
    private static final double RATIO_WGS_GUOBIAO = 2.3767925225662332e-09;
    private static final double RATIO_MERCATOR_GUOBIAO = 0.0002645833333333333;
    private static final double RATIO_WGS_ARCGIS101 = 2.5181067652251156e-09;
    private static final double RATIO_MERCATOR_ARCGIS101 = 0.00028000055999999893;
    private static final double RATIO_WGS_GUOBIAO028 = 2.5152827955346595e-09;
    private static final double RATIO_MERCATOR_GUOBIAO028 = 0.00028;
    private static final double RATIO_WGS_DEFAULT028 = 2.518101729021667e-09;
    private static final double RATIO_MERCATOR_DEFAULT028 = 0.00028;


    /**
     * Stays null until initThreadPool runs. Every CompletableFuture in this class is submitted to
     * it, including nested ones: fromService tasks run on this pool and start tile tasks on the
     * same pool, so a request holds several of the 1000 threads at once.
     */
    public ExecutorService executor = null;
    /**
     * Parsed capabilities keyed by the service URL exactly as the caller sent it. The map is
     * static, so it is shared by all requests, and nothing shown here removes entries. A service
     * whose capabilities change is therefore only seen again after a restart.
     */
    private static final Map<String, MatrixCache> metaMap = new ConcurrentHashMap<>();
    /**
     * When true, fromUrl logs a running call count and the seconds elapsed since the first counted
     * call; nothing shown here sets it.
     */
    private static boolean countVtile = false;
    /**
     * callCount and startTime are used only by the countVtile logging in fromUrl; startTime is
     * reset when callCount is still zero.
     */
    AtomicInteger callCount = new AtomicInteger(0);
    Long startTime = System.currentTimeMillis();

    @Autowired
    TimeService timeService;

    @PostConstruct
    void initThreadPool() {
        ImageIO.setUseCache(useCache);
        System.out.println("ImageIO.useCache : " + useCache);
        System.out.println("ImageIO.useCache.Dir : " + cacheDir);
        // mkdir creates only the last directory level, so cacheDir needs an existing parent. The
        // cache directory is set only when caching is on and a directory is configured.
        if(useCache && StringUtils.isNotBlank(cacheDir)) {
            File file = new File(cacheDir);
            if(!file.exists()) file.mkdir();
            ImageIO.setCacheDirectory(new File(cacheDir));
        }

        // getCacheDirectory returns null when no directory was set, hence the null check before
        // printing its path.
        File file = ImageIO.getCacheDirectory();
        System.out.println("ImageIO-UseCache-Dir : " + (file == null ? "" : file.getPath()));

        executor = Executors.newFixedThreadPool(1000);

        // 加载图像融合动态库
        try {
            // A missing native library is only logged, so the service still starts.
            // fromServiceStreamCp, which calls ImageSynthesis.Splicing, then cannot work, but the
            // Java-only screenshot paths are unaffected.
            System.loadLibrary("ImageSynthesis");
            ImageSynthesis.InitGdal();
        } catch (UnsatisfiedLinkError err) {
            logger.error(err.getMessage());
        }

        // Loaded after the pool so that a missing logo cannot block thread pool creation;
        // waterMark simply stays null.
        initWaterMark();
    }


    /**
     * Logo painted by drawPicMark. It is null when config/logo.png is missing or unreadable, and
     * each drawPicMark call site checks it for null first.
     */
    private BufferedImage waterMark;

    /**
     * Looks for config/logo.png under the working directory from getRootPath. A missing file is a
     * warning; a read failure is logged and leaves waterMark null.
     */
    private void initWaterMark() {
        try {
            String rootPath = getRootPath();
            String config = rootPath + File.separator + "config" + File.separator + "logo.png";

            File logoFile = new File(config);
            if(!logoFile.exists()) {
                logger.warn("水印文件:" + config + "不存在");
                return;
            }
            System.out.println("水印文件:" + config);
            waterMark = ImageIO.read(logoFile);
        } catch (Exception ex) {
            logger.error("初始化水印文件异常", ex);
        }
    }

    /**
     * Warms metaMap from a list of {serviceUrl, serviceType, serviceName, style} entries so that
     * later screenshots skip the capabilities download. Entries already cached and types other
     * than wmts and vtile are skipped, and a failed download or parse only logs and moves on to
     * the next entry.
     */
    public void initServiceMeta(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.size() == 0) {
            return;
        }
        for(int i = 0; i <jsonArray.size();i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String serviceUrl = jsonObject.getString("serviceUrl");
            String serviceType = jsonObject.getString("serviceType");
            String serviceName = jsonObject.getString("serviceName");
            String style = jsonObject.getString("style");
            String wmts = "wmts";
            String vtile = "vtile";
            // Checking the cache before building the URL avoids any network call for services
            // already loaded, even when the list repeats a URL.
            if(metaMap.containsKey(serviceUrl)) continue;
            String metaUrl = "";
            if (wmts.equalsIgnoreCase(serviceType)) {
                String params = "service=wmts&request=GetCapabilities";
                // A WMTS endpoint may already carry a query, so the GetCapabilities parameters are
                // joined with "&" when a "?" is present and with "?" otherwise.
                if (serviceUrl.contains("?")) {
                    metaUrl = serviceUrl + "&" + params;
                } else {
                    metaUrl = serviceUrl + "?" + params;
                }
            } else if (vtile.equalsIgnoreCase(serviceType)) {
                String mapServer = "mapserver";
                // Assert.state throws IllegalStateException when "mapserver" is absent. Nothing in
                // this loop catches it, so the remaining entries of the array are not processed.
                Assert.state(serviceUrl.contains(mapServer), "url解析失败");
                // Keeps everything before the first "mapserver" and appends a fixed capabilities
                // path. For example "base/mapserver/data" with serviceName "n" and style "s" gives
                // "base/mapserver/vmap/WMTS/1.0/n/s?request=getcapabilities".
                metaUrl = serviceUrl.substring(0, serviceUrl.indexOf(mapServer)) + "mapserver/vmap/WMTS/1.0/" + serviceName + "/" + style + "?request=getcapabilities";
            } else {
                continue;
            }
            String capabilities = HttpClientUtil.doGetString(metaUrl, null, null);
            // The loop breaks once count reaches 1, so a blank reply gets exactly one retry: two
            // attempts in all, against up to eleven in getImageCutter.
            int count = 0;
            while (StringUtils.isBlank(capabilities)) {
                capabilities = HttpClientUtil.doGetString(metaUrl, null, null);
                count += 1;
                if (count == 1) break;
            }
            if (StringUtils.isBlank(capabilities)) {
                logger.error("获取服务元数据失败，metaUrl:" + metaUrl);
                continue;
            }
            JSONObject capabilityJson;
            MatrixCache matrixCache = null;
            try {
                // The XML is trimmed before conversion because leading whitespace before the
                // declaration can fail XML parsing. A parse failure is only logged and matrixCache
                // stays null, so nothing is cached and a later request will download again.
                capabilityJson = XmlUtil.xml2Json(capabilities.trim());
                matrixCache = toMatrixCache(capabilityJson, serviceType);
            } catch (Exception e) {
                logger.error("解析服务元数据信息失败 : " + e.getMessage() + "\r\n" + "元数据url为 : " + metaUrl);
            }
            if (matrixCache != null) {
                metaMap.put(serviceUrl, matrixCache);
                logger.info("服务:" + serviceUrl + "获取元数据成功\n");
            } else {
                logger.error("服务:" + serviceUrl + "获取元数据失败");
            }
        }
    }

    /**
     * Computes the crop geometry for one service without fetching any tiles, for callers that only
     * need pixel sizes and the chosen level. The level is picked adaptively from the envelope
     * width and the pixel width, capped by maxLevel. Returns null for unsupported types, for
     * capabilities that cannot be fetched or parsed, and when no metadata is cached.
     */
    public ImageCutter getImageCutter(String serviceUrl, String serviceType, String serviceName, String style, Envelope envelope, Integer width, Integer maxLevel){
        MatrixCache matrixCache = null;
        if(!metaMap.containsKey(serviceUrl))
        {
            String wmts = "wmts";
            String vtile = "vtile";

            String metaUrl = "";
            if (wmts.equalsIgnoreCase(serviceType)) {
                String params = "service=wmts&request=GetCapabilities";
                if (serviceUrl.contains("?")) {
                    metaUrl = serviceUrl + "&" + params;
                } else {
                    metaUrl = serviceUrl + "?" + params;
                }
            } else if (vtile.equalsIgnoreCase(serviceType)) {
                String mapServer = "mapserver";
                Assert.state(serviceUrl.contains(mapServer), "url解析失败");
                metaUrl = serviceUrl.substring(0, serviceUrl.indexOf(mapServer)) + "mapserver/vmap/WMTS/1.0/" + serviceName + "/" + style + "?request=getcapabilities";
            }else {
                return null;
            }

            String capabilities = HttpClientUtil.doGetString(metaUrl, null, null);
            int count = 0;
            while (StringUtils.isBlank(capabilities)) {
                capabilities = HttpClientUtil.doGetString(metaUrl, null, null);
                count += 1;
                // Unlike initServiceMeta, this path retries up to ten more times while the reply
                // stays blank before giving up.
                if (count == 10) break;
            }
            if (StringUtils.isBlank(capabilities)) {
                logger.error("获取服务元数据失败，metaUrl:" + metaUrl);
                return null;
            }

            JSONObject capabilityJson;
            try {
                capabilityJson = XmlUtil.xml2Json(capabilities.trim());
                matrixCache = toMatrixCache(capabilityJson, serviceType);
            } catch (Exception e) {
                logger.error("解析服务元数据信息失败 : " + e.getMessage() + "\r\n" + "元数据url为 : " + metaUrl);
            }
            if (matrixCache != null) {
                metaMap.put(serviceUrl, matrixCache);
                logger.info("服务:" + serviceUrl + "获取元数据成功\n");
            } else {
                logger.error("服务:" + serviceUrl + "获取元数据失败");
            }
        } else
        {
            matrixCache = metaMap.get(serviceUrl);
        }
        if(matrixCache != null){
            // Level -1 selects the adaptive search in toMatrixDTO. The empty id only appears in
            // its debug log, and a null width or maxLevel would throw on unboxing.
            MatrixDTO matrixDTO = toMatrixDTO("", matrixCache, -1, serviceType, envelope.getWidth(), width, maxLevel);

            // getPointLeftTop reads the minimum tile column and row and the grid origin from this
            // ServiceDTO, so it has to be built from the same envelope the cutter uses.
            ServiceDTO serviceDTO = new ServiceDTO(serviceUrl, "", 0f, "",serviceType,
                    matrixDTO, envelope);

            SimplePoint pointLeftTop = getPointLeftTop(serviceDTO);
            double resolution = serviceDTO.getMatrixDTO().getResolution();
            ImageCutter imageCutter = new ImageCutter(pointLeftTop, resolution, envelope);
            // The chosen level is copied onto the cutter so the caller learns which level the
            // adaptive search settled on.
            imageCutter.level = matrixDTO.getLevel();
            return imageCutter;
        }
        return null;
    }



    /**
     * Uses the process working directory, not the jar location. URLDecoder also turns any "+" in
     * the path into a space, and a decoding failure returns null.
     */
    private String getRootPath(){
        String path = System.getProperty("user.dir");
        String filePath = null;
        try {
            filePath = URLDecoder.decode(path, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * jsonObject转换为ServiceDTO
     * @param id
     * @param jsonObject
     * @return
     */
    public ServiceDTO toServiceDTO(String id, JSONObject jsonObject, double width, int height) {
        // Builds a ServiceDTO whose bbox, clipLevel, drawWkt and id come from the entry itself;
        // doScreenShotBytesDo uses it so that each service can cover its own area. Any exception,
        // including an unsupported type, a malformed WKT or a missing clipLevel (its null Integer
        // fails unboxing in toMatrixDTO), is logged and turned into null, which callers drop.
        try {
            // geometry
            String boxWkt = jsonObject.getString("bbox");
            Integer level = jsonObject.getInteger("clipLevel");

            String drawWkt = jsonObject.getString("drawWkt");
            String serviceId = jsonObject.getString("id");

            // Only the bounding envelope of the parsed geometry is kept, so a polygon bbox is
            // reduced to its min/max rectangle.
            Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();

            // 服务
            String serviceUrl = jsonObject.getString("serviceUrl");
            float transparency = 1.0f;
            // Opacity defaults to 1.0 when the entry has no transparency key.
            if (jsonObject.containsKey("transparency")) {
                transparency = jsonObject.getFloat("transparency");
            }
            String serviceType = jsonObject.getString("serviceType");
            String serviceName = jsonObject.getString("serviceName");
            String style = jsonObject.getString("style");
            String control = "";

            String wmts = "wmts";
            String vtile = "vtile";
            String wms = "wms";

            Integer maxLevel = -1;
            // -1 is the default, and toMatrixDTO treats a negative maxLevel as no cap.
            if(jsonObject.containsKey("maxLevel")) {
                maxLevel = jsonObject.getInteger("maxLevel");
            }

            // wms服务信息直接拼接在url里
            if (wms.equalsIgnoreCase(serviceType)) {
                String lowerCase = serviceUrl.toLowerCase();
                if (!lowerCase.contains("version=")) {
                    if (serviceUrl.contains("?")) {
                        serviceUrl = serviceUrl + "&version=1.3.0";
                    } else {
                        serviceUrl = serviceUrl + "?version=1.3.0";
                    }
                }
                if (!lowerCase.contains("crs=")) {
                    serviceUrl = serviceUrl + "&crs=CRS:84";
                }
                if (!lowerCase.contains("request=")) {
                    serviceUrl = serviceUrl + "&request=getmap";
                }
                if (!lowerCase.contains("width=")) {
                    // width is a double here, so it prints with a fraction: 800 becomes
                    // "&width=800.0", while the int height prints as "&height=600".
                    serviceUrl = serviceUrl + "&width=" + width;
                }
                if (!lowerCase.contains("height=")) {
                    serviceUrl = serviceUrl + "&height=" + height;
                }
                if (!lowerCase.contains("bbox=")) {
                    // The order is minX,minY,maxX,maxY, matching the CRS:84 axis order (longitude
                    // first) added above.
                    serviceUrl = serviceUrl + String.format("&bbox=%s,%s,%s,%s", envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
                }
                if (!lowerCase.contains("styles=")) {
                    serviceUrl = serviceUrl + "&styles=" + style;
                }
                if (!lowerCase.contains("layers=")) {
                    serviceUrl = serviceUrl + "&layers=" + serviceName;
                }
                if (!lowerCase.contains("format=")) {
                    serviceUrl = serviceUrl + "&format=png";
                }
                // WMS entries carry no MatrixDTO; later code checks isWms before it touches
                // matrixDTO or the tile sizes.
                return new ServiceDTO(serviceUrl, control, transparency, style, serviceType, null, envelope);
            }

            String metaUrl;
            if (wmts.equalsIgnoreCase(serviceType)) {
                String params = "service=wmts&request=GetCapabilities";
                if (serviceUrl.contains("?")) {
                    metaUrl = serviceUrl + "&" + params;
                } else {
                    metaUrl = serviceUrl + "?" + params;
                }
            } else if (vtile.equalsIgnoreCase(serviceType)) {
                // control is read only for vtile services; it later travels as a "control" query
                // parameter on each tile request.
                if (jsonObject.containsKey("control")) {
                    control = jsonObject.getString("control");
                }
                String mapServer = "mapserver";
                Assert.state(serviceUrl.contains(mapServer), "url解析失败");
                metaUrl = serviceUrl.substring(0, serviceUrl.indexOf(mapServer)) + "mapserver/vmap/WMTS/1.0/" + serviceName + "/" + style + "?request=getcapabilities";
            } else {
                // Thrown inside the outer try, so the caller sees null rather than this exception.
                throw new RuntimeException(String.format("不支持的服务类型 : [%s], 可选值为wmts, vtile", serviceType));
            }

            // 服务元数据多且大，时长会超时，放缓存中
            MatrixCache matrixCache = null;
            // The cache is keyed by the unmodified serviceUrl, the same key initServiceMeta and
            // getImageCutter use, so all three paths share entries.
            if(metaMap.containsKey(serviceUrl)) {
                matrixCache = metaMap.get(serviceUrl);
            }

            if (matrixCache == null) {
                // Unlike the warm-up paths, this makes a single attempt with no retry.
                String capabilities = HttpClientUtil.doGetString(metaUrl, null, null);

                if (StringUtils.isBlank(capabilities)) {
                    logger.error("获取服务元数据失败，metaUrl:" + metaUrl);
                    return null;
                }

                JSONObject capabilityJson;
                try {
                    capabilityJson = XmlUtil.xml2Json(capabilities.trim());
                    matrixCache = toMatrixCache(capabilityJson, serviceType);
                } catch (Exception e) {
                    // Rethrown so the outer catch logs the message with the capabilities URL and
                    // returns null. toMatrixCache never returns null, so the put below always
                    // stores a real entry.
                    throw new RuntimeException("解析服务元数据信息失败 : " + e.getMessage() + "\r\n" + "元数据url为 : " + metaUrl);
                }
                metaMap.put(serviceUrl, matrixCache);
            }

            // level is the entry's clipLevel; a negative value asks toMatrixDTO for the adaptive
            // search against the pixel width.
            MatrixDTO matrixDTO = toMatrixDTO(id, matrixCache, level, serviceType, envelope.getWidth(), width, maxLevel);
            ServiceDTO serviceDTO = new ServiceDTO(serviceUrl, control, transparency, style, serviceType, matrixDTO, envelope);
            serviceDTO.setDrawWkt(drawWkt);
            serviceDTO.setId(serviceId);
            return serviceDTO;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());

            return null;
        }
    }

    /**
     * jsonObject转换为ServiceDTO，使用给定的level和envelope，受maxLevel限制
     * @param id
     * @param jsonObject
     * @return
     */
    public ServiceDTO toServiceDTO(String id, JSONObject jsonObject, int level, Envelope envelope, double width, int height) {
        // Like the bbox-reading overload, but the level and envelope come from the caller and are
        // shared by every service of one request. No drawWkt or id is set on the result, so
        // doScreenShotImgDo2, which matches on service id, cannot use DTOs built here.
        try {
            // 服务
            String serviceUrl = jsonObject.getString("serviceUrl");

            float transparency = 1.0f;
            if (jsonObject.containsKey("transparency")) {
                transparency = jsonObject.getFloat("transparency");
            }
            String serviceType = jsonObject.getString("serviceType");
            String serviceName = jsonObject.getString("serviceName");
            String style = jsonObject.getString("style");
            String control = "";

            String wmts = "wmts";
            String vtile = "vtile";
            String wms = "wms";

            Integer maxLevel = -1;
            if(jsonObject.containsKey("maxLevel")) {
                maxLevel = jsonObject.getInteger("maxLevel");
            }

            // wms服务信息直接拼接在url里
            if (wms.equalsIgnoreCase(serviceType)) {
                // Same URL completion as the other overload: keys already in the caller's URL are
                // kept, and the rest are appended using the shared envelope and output size.
                String lowerCase = serviceUrl.toLowerCase();
                if (!lowerCase.contains("version=")) {
                    if (serviceUrl.contains("?")) {
                        serviceUrl = serviceUrl + "&version=1.3.0";
                    } else {
                        serviceUrl = serviceUrl + "?version=1.3.0";
                    }
                }
                if (!lowerCase.contains("crs=")) {
                    serviceUrl = serviceUrl + "&crs=CRS:84";
                }
                if (!lowerCase.contains("request=")) {
                    serviceUrl = serviceUrl + "&request=getmap";
                }
                if (!lowerCase.contains("width=")) {
                    serviceUrl = serviceUrl + "&width=" + width;
                }
                if (!lowerCase.contains("height=")) {
                    serviceUrl = serviceUrl + "&height=" + height;
                }
                if (!lowerCase.contains("bbox=")) {
                    serviceUrl = serviceUrl + String.format("&bbox=%s,%s,%s,%s", envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
                }
                if (!lowerCase.contains("styles=")) {
                    serviceUrl = serviceUrl + "&styles=" + style;
                }
                if (!lowerCase.contains("layers=")) {
                    serviceUrl = serviceUrl + "&layers=" + serviceName;
                }
                if (!lowerCase.contains("format=")) {
                    serviceUrl = serviceUrl + "&format=png";
                }
                return new ServiceDTO(serviceUrl, control, transparency, style, serviceType, null, envelope);
            }

            String metaUrl;
            // The metadata URL is built exactly as in the other overload, so both fill and read
            // the same metaMap entries.
            if (wmts.equalsIgnoreCase(serviceType)) {
                String params = "service=wmts&request=GetCapabilities";
                if (serviceUrl.contains("?")) {
                    metaUrl = serviceUrl + "&" + params;
                } else {
                    metaUrl = serviceUrl + "?" + params;
                }
            } else if (vtile.equalsIgnoreCase(serviceType)) {
                if (jsonObject.containsKey("control")) {
                    control = jsonObject.getString("control");
                }
                String mapServer = "mapserver";
                Assert.state(serviceUrl.contains(mapServer), "url解析失败");
                metaUrl = serviceUrl.substring(0, serviceUrl.indexOf(mapServer)) + "mapserver/vmap/WMTS/1.0/" + serviceName + "/" + style + "?request=getcapabilities";
            } else {
                throw new RuntimeException(String.format("不支持的服务类型 : [%s], 可选值为wmts, vtile", serviceType));
            }

            // 服务元数据多且大，时长会超时，放缓存中
            MatrixCache matrixCache = null;
            if(metaMap.containsKey(serviceUrl))
            {
                matrixCache = metaMap.get(serviceUrl);
            }

            // A cache miss downloads once; a blank reply returns null, and a parse failure is
            // rethrown to the outer catch, which also returns null.
            if (matrixCache == null) {
                String capabilities = HttpClientUtil.doGetString(metaUrl, null, null);

                if (StringUtils.isBlank(capabilities)) {
                    logger.error("获取服务元数据失败，metaUrl:" + metaUrl);
                    return null;
                }

                JSONObject capabilityJson;
                try {
                    capabilityJson = XmlUtil.xml2Json(capabilities.trim());
                    matrixCache = toMatrixCache(capabilityJson, serviceType);
                } catch (Exception e) {
                    throw new RuntimeException("解析服务元数据信息失败 : " + e.getMessage() + "\r\n" + "元数据url为 : " + metaUrl);
                }
                metaMap.put(serviceUrl, matrixCache);
            }

            // A negative level from the caller starts the adaptive search; otherwise that exact
            // level is looked up, lowered to maxLevel when it exceeds it.
            MatrixDTO matrixDTO = toMatrixDTO(id, matrixCache, level, serviceType, envelope.getWidth(), width, maxLevel);
            return new ServiceDTO(serviceUrl, control, transparency, style, serviceType, matrixDTO, envelope);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());

            return null;
        }
    }

    /**
     * capabilityJson转换为MatrixDTO
     * @param capabilityJson
     * @param level
     * @param serviceType
     * @param envelopeWidth
     * @param width
     * @return
     */
    public MatrixDTO toMatrixDTO(JSONObject capabilityJson, int level, String serviceType, double envelopeWidth, double width) {
        // Reads the level directly from a capabilities JSON without using metaMap. Unlike
        // toMatrixCache, a TileMatrixSet array with no "guobiao" entry leaves jsonObject null, and
        // the assertion below then throws IllegalArgumentException.
        String layerV = "";
        String styleV = "";
        String tileMatrixSetV = "";
        String versionV = "";
        if (capabilityJson.containsKey("@version")) {
            versionV = capabilityJson.getString("@version");
        }
        JSONObject contents = capabilityJson.getJSONObject("Contents");
        if (contents.containsKey("Layer")) {
            JSONObject layerJson = contents.getJSONObject("Layer");
            if (layerJson.containsKey("Identifier")) {
                layerV = layerJson.getString("Identifier");
            }
            if (layerJson.containsKey("Style")) {
                JSONObject styleJson = layerJson.getJSONObject("Style");
                if (styleJson.containsKey("Identifier")) {
                    styleV = styleJson.getString("Identifier");
                }
            }
        }
        // A single TileMatrixSet converts to a JSONObject and several to a JSONArray, which is why
        // both shapes are handled.
        Object tileMatrixSet = contents.get("TileMatrixSet");

        JSONObject jsonObject = null;
        String flag = "guobiao";
        boolean isVtile = "vtile".equalsIgnoreCase(serviceType);
        if(isVtile) flag = "esri101";
        if (tileMatrixSet instanceof JSONArray) {
            for (Object obj : (JSONArray) tileMatrixSet) {
                JSONObject matrixSetJson = (JSONObject) obj;
                // The loop does not break, so when several sets are named "guobiao" the last one
                // wins. In the array case the flag keeps its default.
                if ("guobiao".equals(matrixSetJson.getString("Identifier"))) {
                    jsonObject = matrixSetJson;
                }
            }
        } else {
            jsonObject = (JSONObject) tileMatrixSet;
            // A single set's own Identifier becomes the flag, overriding the vtile default, so
            // getResolution chooses its ratio pair by that name.
            if(MyUtil.isNotEmpty(jsonObject.getString("Identifier")))
                flag = jsonObject.getString("Identifier");
        }
        Assert.notNull(jsonObject, "服务元数据信息有误");
        tileMatrixSetV = jsonObject.getString("Identifier");

        JSONArray tileMatrix = jsonObject.getJSONArray("TileMatrix");
        String supportedCrs = jsonObject.getString("SupportedCRS");
        // 从SupportedCRS末尾解析srid
        int srid = Integer.parseInt(supportedCrs.substring(supportedCrs.lastIndexOf("::") + 2));
        JSONObject matrix = null;
        // Adaptive search. It walks the matrices in document order and stops at the first whose
        // resolution is at most twice the map units per output pixel. If none qualifies, the last
        // matrix is kept.
        if (level < 0) {
            Assert.state(width > 0, "参数有误, level和width不能同时为空");
            for (Object obj : tileMatrix) {
                JSONObject matrixJson = (JSONObject) obj;
                double scale = matrixJson.getDouble("ScaleDenominator");
                double resolution = getResolution(scale, srid, flag);
                level = matrixJson.getInteger("Identifier");
                matrix = matrixJson;
                // For example, an envelope 0.1 wide rendered 500 px wide gives 0.1 / 500 × 2 =
                // 0.0004, so the first matrix with resolution ≤ 0.0004 wins.
                if (resolution <= envelopeWidth / width * 2) {
                    break;
                }
            }
            logger.debug("自适应级别为 : " + level);
        }
        // An explicit level is matched as a string against each Identifier. Identifiers that are
        // not plain numbers never match, and the assertion then fails.
        if (matrix == null) {
            for (Object obj : tileMatrix) {
                JSONObject matrixJson = (JSONObject) obj;
                if (String.valueOf(level).equals(matrixJson.getString("Identifier"))) {
                    matrix = matrixJson;
                }
            }
        }
        Assert.notNull(matrix, "服务元数据信息有误");
        MatrixDTO matrixDTO = new MatrixDTO();
        matrixDTO.setSrid(srid);
        matrixDTO.setLevel(level);
        double scale = matrix.getDouble("ScaleDenominator");
        // vtile tiles are fixed at 512 px regardless of TileWidth in the capabilities; getTileInfo
        // and fromUrl send this size as the tilesize parameter.
        if (isVtile) {
            matrixDTO.setTileWidthPx(512);
            matrixDTO.setTileHeightPx(512);
            matrixDTO.setResolution(getResolution(scale, srid, flag));
        } else {
            matrixDTO.setTileWidthPx(matrix.getInteger("TileWidth"));
            matrixDTO.setTileHeightPx(matrix.getInteger("TileHeight"));
            matrixDTO.setResolution(getResolution(scale, srid, flag));
        }
        matrixDTO.setLayer(layerV);
        matrixDTO.setStyle(styleV);
        matrixDTO.setTileMatrixSet(tileMatrixSetV);
        matrixDTO.setVersion(versionV);
        return matrixDTO;
    }

    /**
     * capabilityJson转换为matrixCache【解析wmts元数据】
     * @param capabilityJson
     * @param serviceType
     * @return
     */
    public MatrixCache toMatrixCache(JSONObject capabilityJson, String serviceType) {
        // Extracts the level-independent parts of a capabilities document for metaMap: layer,
        // style, matrix set, version, srid, the flag for getResolution and the raw TileMatrix
        // array. Keeping the array lets one cached entry serve any requested level or output width
        // later.
        String layerV = "";
        String styleV = "";
        String tileMatrixSetV = "";
        String versionV = "";
        if (capabilityJson.containsKey("@version")) {
            versionV = capabilityJson.getString("@version");
        }
        JSONObject contents = capabilityJson.getJSONObject("Contents");
        if (contents.containsKey("Layer")) {
            JSONObject layerJson = contents.getJSONObject("Layer");
            if (layerJson.containsKey("Identifier")) {
                layerV = layerJson.getString("Identifier");
            }
            if (layerJson.containsKey("Style")) {
                JSONObject styleJson = layerJson.getJSONObject("Style");
                if (styleJson.containsKey("Identifier")) {
                    styleV = styleJson.getString("Identifier");
                }
            }
        }
        Object tileMatrixSet = contents.get("TileMatrixSet");

        JSONObject jsonObject = null;
        String flag = "guobiao";
        boolean isVtile = "vtile".equalsIgnoreCase(serviceType);
        if(isVtile) flag = "esri101";
        if (tileMatrixSet instanceof JSONArray) {
            for (Object obj : (JSONArray) tileMatrixSet) {
                JSONObject matrixSetJson = (JSONObject) obj;
                if ("guobiao".equals(matrixSetJson.getString("Identifier"))) {
                    jsonObject = matrixSetJson;
                }
            }
            // With no "guobiao" set, the last set in the array is used instead of failing, so
            // multi-set services still cache. The flag still keeps its default here.
            if(jsonObject == null)
                jsonObject = ((JSONArray) tileMatrixSet).getJSONObject(((JSONArray) tileMatrixSet).size()-1);
        } else {
            jsonObject = (JSONObject) tileMatrixSet;
            if(MyUtil.isNotEmpty(jsonObject.getString("Identifier")))
                flag = jsonObject.getString("Identifier");
        }
        Assert.notNull(jsonObject, "服务元数据信息有误");
        tileMatrixSetV = jsonObject.getString("Identifier");

        JSONArray tileMatrix = jsonObject.getJSONArray("TileMatrix");
        String supportedCrs = jsonObject.getString("SupportedCRS");
        // 从SupportedCRS末尾解析srid
        int srid = Integer.parseInt(supportedCrs.substring(supportedCrs.lastIndexOf("::") + 2));

        MatrixCache matrixCache = new MatrixCache();
        matrixCache.setSrid(srid);
        matrixCache.setLayer(layerV);
        matrixCache.setStyle(styleV);
        matrixCache.setTileMatrixSet(tileMatrixSetV);
        matrixCache.setVersion(versionV);
        // The JSONArray itself is stored, not a copy. Every later toMatrixDTO call iterates it
        // from several request threads, which the shown code only ever reads.
        matrixCache.setTileMatrix(tileMatrix);
        matrixCache.setFlag(flag);
        return matrixCache;
    }

    /**
     * 根据matrixCache转换为MatrixDTO
     * @param id
     * @param matrixCache
     * @param level
     * @param serviceType
     * @param envelopeWidth
     * @param width
     * @param maxLevel
     * @return
     */
    public MatrixDTO toMatrixDTO(String id, MatrixCache matrixCache, int level, String serviceType, double envelopeWidth, double width, Integer maxLevel) {
        // Cached counterpart of the capabilities-based toMatrixDTO, used by every ServiceDTO
        // builder here. The adaptive search also stops as soon as it reaches maxLevel. maxLevel
        // must be non-null, since it is unboxed for the comparisons.
        JSONArray tileMatrix = matrixCache.getTileMatrix();
        JSONObject matrix = null;
        if (level < 0) {
            Assert.state(width > 0, "参数有误, level和width不能同时为空");
            for (Object obj : tileMatrix) {
                JSONObject matrixJson = (JSONObject) obj;
                double scale = matrixJson.getDouble("ScaleDenominator");
                double resolution = getResolution(scale, matrixCache.getSrid(), matrixCache.getFlag());

                int curLevel = matrixJson.getInteger("Identifier");
                level = curLevel;
                matrix = matrixJson;
                // With levels 0..18 and a threshold first met at level 17, a maxLevel of 15 ends
                // the search at 15 as long as the matrices are listed in rising order.
                if (maxLevel == curLevel || resolution <= envelopeWidth / width * 2) {
                    break;
                }
            }
            logger.debug(id + "自适应级别为 : " + level);
        }

        // maxLevel为-1时表示不限制
        if (maxLevel >= 0 && maxLevel < level) {
            level = maxLevel;
        }

        if (matrix == null) {
            for (Object obj : tileMatrix) {
                JSONObject matrixJson = (JSONObject) obj;
                if (String.valueOf(level).equals(matrixJson.getString("Identifier"))) {
                    matrix = matrixJson;
                }
            }
        }
        // Assert.notNull throws IllegalArgumentException when no Identifier equals the level. The
        // toServiceDTO catch turns that into a null service.
        Assert.notNull(matrix, "服务元数据信息有误");
        MatrixDTO matrixDTO = new MatrixDTO();
        matrixDTO.setSrid(matrixCache.getSrid());
        matrixDTO.setLevel(level);
        double scale = matrix.getDouble("ScaleDenominator");
        boolean isVtile = "vtile".equalsIgnoreCase(serviceType);
        // As in the other overload, vtile tiles are fixed at 512×512 and wmts tiles take
        // TileWidth/TileHeight from the matrix. The resolution uses the srid and flag stored in
        // the cache.
        if (isVtile) {
            matrixDTO.setTileWidthPx(512);
            matrixDTO.setTileHeightPx(512);
            matrixDTO.setResolution(getResolution(scale, matrixCache.getSrid(), matrixCache.getFlag()));
        } else {
            matrixDTO.setTileWidthPx(matrix.getInteger("TileWidth"));
            matrixDTO.setTileHeightPx(matrix.getInteger("TileHeight"));
            matrixDTO.setResolution(getResolution(scale, matrixCache.getSrid(), matrixCache.getFlag()));
        }
        matrixDTO.setLayer(matrixCache.getLayer());
        matrixDTO.setStyle(matrixCache.getStyle());
        matrixDTO.setTileMatrixSet(matrixCache.getTileMatrixSet());
        matrixDTO.setVersion(matrixCache.getVersion());
        return matrixDTO;
    }

    /**
     * Resolution is scale × a constant chosen by two inputs. isJwd is true for every srid except
     * 3857, 102100 and 900913, and the flag picks the pair, with unknown flags falling back to the
     * guobiao pair. For example, scale 5000 with srid 3857 and flag "default028mm" gives 5000 ×
     * 0.00028 = 1.4.
     */
    public double getResolution(double scale, int srid, String flag) {
        boolean isJwd = srid!=3857 && srid!=102100 && srid!=900913;
        switch (flag) {
            case "guobiao":
                return isJwd ? scale * RATIO_WGS_GUOBIAO:scale * RATIO_MERCATOR_GUOBIAO;
            case "guobiao028mm":
            case "default":
                return isJwd ? scale * RATIO_WGS_GUOBIAO028 :scale * RATIO_MERCATOR_GUOBIAO028;
            case "default028mm":
                return isJwd? scale * RATIO_WGS_DEFAULT028:scale * RATIO_MERCATOR_DEFAULT028;
            case "esri101":
                return isJwd ? scale * RATIO_WGS_ARCGIS101:scale * RATIO_MERCATOR_ARCGIS101;
            default:
                return isJwd ? scale * RATIO_WGS_GUOBIAO:scale * RATIO_MERCATOR_GUOBIAO;
        }
    }



    /**
     * 截图，返回图片
     * @param id
     * @param jsonArray
     * @param boxWkt
     * @param level
     * @param width
     * @param height
     * @param drawWkt
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public BufferedImage doScreenShotImg(String id, JSONArray jsonArray, String boxWkt, Integer level,
                                                       Integer width, Integer height, String drawWkt, String color, Double drawWidth,
                                                       String annotationJson, String drawJson, Integer format,
                                                       String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        // Every service in the request shares this envelope and the caller's level. A null level
        // or width throws NullPointerException when unboxed for the toServiceDTO call, and that
        // happens outside its try block.
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        // Services that failed to build were turned into nulls; removeAll with a singleton null
        // drops every one of them. If none survive, the method returns null.
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        // Delegates to the sequential overlay path, which fetches one service at a time.
        return doScreenShotImg(services, imageDiyDTO, id, picMarkPos, txtMarkPos);
    }

    /**
     * Same setup as doScreenShotImg, then encodes the sequential overlay. A positive format gives
     * JPEG on a white background, anything else PNG. A positive compress re-encodes the PNG with
     * PngEncoder compression.
     */
    public byte[]  doScreenShotBytes(String id, JSONArray jsonArray, String boxWkt, Integer level,
            Integer width, Integer height, String drawWkt, String color, Double drawWidth,
            String annotationJson, String drawJson, Integer format,
            String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        BufferedImage img = doScreenShotImg(services, imageDiyDTO, id, picMarkPos, txtMarkPos);

        // Debug dump only when ime.clip.output is set; write errors are swallowed so they cannot
        // fail the request.
        if(output) {
            try {
                ImageIO.write(img, "png", new File("D:\\clip\\result-png.png"));
                ImageIO.write(img, "jpg", new File("D:\\clip\\result-jpg.png"));
            } catch (Exception ex) {
            }
        }

        // JPEG has no alpha channel, so the image is flattened onto white by toRgbImage before
        // encoding.
        if(format > 0) img = toRgbImage(img);
        String imageType = format>0 ? "jpg":"png";
        byte[] bytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, imageType, os);
        bytes = os.toByteArray();
        os.close();
        // Only PNG output is recompressed. The first encoding's bytes are discarded and only their
        // length is passed on to size the new buffer.
        if(format <= 0 && compress != null && compress > 0) {
            bytes = getCompressedImageAsByteArray(img, bytes.length);
        }
        return bytes;
    }

    /**
     * 截图，返回图片
     * @param id
     * @param jsonArray
     * @param boxWkt
     * @param level
     * @param width
     * @param height
     * @param drawWkt
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public BufferedImage doScreenShotImgCp(String id, JSONArray jsonArray, String boxWkt, Integer level,
                                         Integer width, Integer height, String drawWkt, String color, Double drawWidth,
                                         String annotationJson, String drawJson, Integer format,
                                         String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        // Same setup, but hands off to doScreenShotImgCp, where services run in parallel and tiles
        // are spliced by the native library.
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        return doScreenShotImgCp(services, imageDiyDTO, id, picMarkPos, txtMarkPos);
    }

    /**
     * 截图，返回图片字节
     * @param id
     * @param jsonArray
     * @param boxWkt
     * @param level
     * @param width
     * @param height
     * @param drawWkt
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public byte[]  doScreenShotBytesCp(String id, JSONArray jsonArray, String boxWkt, Integer level,
                                     Integer width, Integer height, String drawWkt, String color, Double drawWidth,
                                     String annotationJson, String drawJson, Integer format,
                                     String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        // Delegates to the list-based doScreenShotBytesCp, which also does the encoding.
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        return doScreenShotBytesCp(services, imageDiyDTO, id, picMarkPos, txtMarkPos, compress, format);
    }

    /**
     * 截图，返回图片
     * @param id
     * @param jsonArray
     * @param boxWkt
     * @param level
     * @param width
     * @param height
     * @param drawWkt
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public BufferedImage doScreenShotImgDo(String webService, String id, JSONArray jsonArray, String boxWkt, Integer level,
                                           Integer width, Integer height, String drawWkt, String color, Double drawWidth,
                                           String annotationJson, String drawJson, Integer format,
                                           String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        // Same setup; doScreenShotImgDo then builds a Param and renders either locally or through
        // the given remote clip service.
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        return doScreenShotImgDo(webService, services, imageDiyDTO, id, picMarkPos, txtMarkPos, format);
    }

    /**
     * 截图，返回图片字节
     * @param id
     * @param jsonArray
     * @param boxWkt
     * @param level
     * @param width
     * @param height
     * @param drawWkt
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public byte[]  doScreenShotBytesDo(String webService, String id, JSONArray jsonArray, String boxWkt, Integer level,
                                     Integer width, Integer height, String drawWkt, String color, Double drawWidth,
                                     String annotationJson, String drawJson, Integer format,
                                     String picMarkPos, JSONObject txtMarkPos, Integer compress) throws Exception{
        // Bytes variant of the Param-based path; format and compress are applied by the list-based
        // overload.
        Envelope envelope = new WKTReader().read(boxWkt).getEnvelopeInternal();
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, level, envelope, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, drawWkt, color, drawWidth, annotationJson, drawJson, format);

        return doScreenShotBytesDo(webService, services, imageDiyDTO, id, picMarkPos, txtMarkPos, compress, format);
    }


    /**
     * 每个服务带自己的bbox和drawWkt，返回图片字节
     * @param id
     * @param jsonArray
     * @param width
     * @param height
     * @param color
     * @param drawWidth
     * @param annotationJson
     * @param drawJson
     * @return
     */
    public byte[]  doScreenShotBytesDo(String webService, String id, JSONArray jsonArray,
                                       Integer width, Integer height, String color,
                                       Double drawWidth, String annotationJson, String drawJson, Integer format,
                                       String picMarkPos, JSONObject txtMarkPos, Integer compress, ObjectReference idRef) throws Exception{

        // Uses the per-entry overload, so each service carries its own bbox, clipLevel, drawWkt
        // and id. One ImageDiyDTO per service, tagged with that service's id, lets
        // doScreenShotImgDo2 find the drawing settings of whichever service produced the picture.
        // Annotation and draw JSON are left empty.
        List<ServiceDTO> services = jsonArray.stream().map(obj -> toServiceDTO(id, (JSONObject)obj, width, height)).collect(Collectors.toList());
        services.removeAll(Collections.singleton(null));
        if(services.isEmpty()) return null;
        List<ImageDiyDTO> imageDiyDtos = new ArrayList<>();
        for(ServiceDTO service : services)
        {
            ImageDiyDTO imageDiyDTO = new ImageDiyDTO(width, height, service.getDrawWkt(), color, drawWidth, "", "", format);
            imageDiyDTO.setId(service.getId());
            imageDiyDtos.add(imageDiyDTO);
        }

        // idRef is passed through so the caller learns which service id the final image came from.
        return doScreenShotBytesDo2(webService, services, imageDiyDtos, id, picMarkPos, txtMarkPos, compress, format, idRef);
    }




    /**
     * 逐个服务获取影像并剪裁叠加，再绘制和加水印
     * @param services
     * @param imageDiyDTO
     * @param id
     * @param picMarkPos
     * @param txtMarkPos
     * @return
     * @throws Exception
     */
    public BufferedImage doScreenShotImg(List<ServiceDTO> services, ImageDiyDTO imageDiyDTO, String id,
                                         String picMarkPos, JSONObject txtMarkPos) throws Exception{
        // Sequential overlay. Services are processed in request order and all are cut to the first
        // service's envelope. The first service's crop size fixes the canvas, and each later cut
        // is scaled to fill it.
        Envelope envelope = services.get(0).envelope;

        BufferedImage imageOverlay = null;
        Graphics2D graphics = null;
        int count = 0;
        for(ServiceDTO serviceDTO:services)
        {
            count++;
            ImageCutter imageCutter = null;
            if(serviceDTO.isWms)
            {
                // A WMS GetMap image already covers the envelope at the requested pixel size, so
                // the cutter is built from width and height instead of a tile origin.
                imageCutter = new ImageCutter(imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), envelope);
            } else
            {
                SimplePoint pointLeftTop = getPointLeftTop(serviceDTO);
                double resolution = serviceDTO.getMatrixDTO().getResolution();
                imageCutter = new ImageCutter(pointLeftTop, resolution, envelope);
            }

            if(imageOverlay == null) {
                // ABGR keeps transparency, so areas without tiles in an upper layer let the lower
                // layers show through.
                imageOverlay = new BufferedImage(imageCutter.lengthX, imageCutter.lengthY, BufferedImage.TYPE_4BYTE_ABGR);
                graphics = imageOverlay.createGraphics();
            }


            int finalCount = count;
            CompletableFuture<BufferedImage> future = CompletableFuture.supplyAsync(() -> fromService(serviceDTO, id, finalCount), executor);

            // get() right after supplyAsync waits for each service before the next one starts;
            // only the tile downloads inside fromService run in parallel.
            BufferedImage image = future.get();

            if(image != null) {
                BufferedImage cut = imageCutter.cut(image);
                // Drawing into the full canvas size rescales a cut whose size differs. For
                // example, a 1200×800 cut from a finer second service is squeezed into a 600×400
                // canvas.
                graphics.drawImage(cut, 0, 0, imageOverlay.getWidth(), imageOverlay.getHeight(), null);
            }
        }

        if(imageOverlay != null) {
            ImageDrawer imageDrawer = new ImageDrawer(imageOverlay, imageDiyDTO, envelope);
            // drawAndResize may hand back a different image. The first Graphics still targets the
            // old canvas and is only disposed afterwards, and the marks below use a new Graphics
            // on the returned image.
            imageOverlay = imageDrawer.drawAndResize();

            graphics.dispose();

            Graphics2D graphics2 = null;
            // The logo is painted only when a position is given and a logo was loaded; the text
            // mark can be drawn alone.
            if(StringUtils.isNotBlank(picMarkPos) && waterMark != null) {
                graphics2 = imageOverlay.createGraphics();
                drawPicMark(graphics2, imageOverlay, picMarkPos);
            }

            if(txtMarkPos != null) {
                if(graphics2 == null) {
                    graphics2 = imageOverlay.createGraphics();
                }
                drawTxtMark(graphics2, txtMarkPos);
            }
            if(graphics2 != null) graphics2.dispose();

            return imageOverlay;
        }
        return null;
    }

    /**
     * 各服务并行获取剪裁后的图片字节，再叠加
     * @param services
     * @param imageDiyDTO
     * @param id
     * @param picMarkPos
     * @param txtMarkPos
     * @return
     * @throws Exception
     */
    public BufferedImage doScreenShotImgCp(List<ServiceDTO> services, ImageDiyDTO imageDiyDTO, String id,
                                           String picMarkPos, JSONObject txtMarkPos) throws Exception{
        // Parallel variant. Each service is fetched, spliced and cropped to its own bytes on the
        // executor, the results are decoded, ordered and stacked onto the first one, and then
        // geometry and marks are drawn as in the sequential path.
        Envelope envelope = services.get(0).envelope;

        BufferedImage imageOverlay = null;
        // Tasks finish in any order and add from several threads, hence a synchronized list; each
        // result is tagged with its 1-based request index.
        List<TempResult> tempResults = Collections.synchronizedList(new ArrayList<>());
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        int count = 0;
        for(ServiceDTO serviceDTO:services)
        {
            count++;

            int finalCount = count;
            CompletableFuture<Void> future = CompletableFuture.runAsync(() ->{
                ImageCutter imageCutter = null;
                if(serviceDTO.isWms)
                {
                    imageCutter = new ImageCutter(imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), envelope);
                } else
                {
                    SimplePoint pointLeftTop = getPointLeftTop(serviceDTO);
                    double resolution = serviceDTO.getMatrixDTO().getResolution();
                    imageCutter = new ImageCutter(pointLeftTop, resolution, envelope);
                }

                // A service whose bytes come back null is simply left out of the stack instead of
                // failing the request.
                byte[] imgBytes = fromServiceStreamCp(id, serviceDTO, finalCount, imageCutter);
                if(imgBytes != null)
                {
                    TempResult tempResult = new TempResult();
                    tempResult.setIndex(finalCount);
                    tempResult.setResultImg(toImage(imgBytes));
                    tempResults.add(tempResult);
                }
            }, executor);

            futures.add(future);
        }

        CompletableFuture<Void>[] futuresT = futures.toArray(new CompletableFuture[0]);
        // 等待所有任务完成
        CompletableFuture.allOf(futuresT).join();

        if(!tempResults.isEmpty()) {
            // Completion order is arbitrary, so the results are sorted by TempResult's own
            // ordering before the first one becomes the base canvas.
            Collections.sort(tempResults);
            imageOverlay = tempResults.get(0).getResultImg();
            Graphics2D graphics = imageOverlay.createGraphics();

            if(tempResults.size()>1) {
                for(int i=1; i< tempResults.size(); i++) {
                    TempResult temp = tempResults.get(i);
                    // Later results are drawn over the base image and stretched to its size when
                    // their pixel sizes differ.
                    graphics.drawImage(temp.getResultImg(), 0, 0, imageOverlay.getWidth(), imageOverlay.getHeight(), null);
                    dispose(temp.getResultImg());
                }
            }

            ImageDrawer imageDrawer = new ImageDrawer(imageOverlay, imageDiyDTO, envelope);
            imageOverlay = imageDrawer.drawAndResize();

            graphics.dispose();

            Graphics2D graphics2 = null;
            if(StringUtils.isNotBlank(picMarkPos) && waterMark != null) {
                graphics2 = imageOverlay.createGraphics();
                drawPicMark(graphics2, imageOverlay, picMarkPos);
            }

            if(txtMarkPos != null) {
                if(graphics2 == null) {
                    graphics2 = imageOverlay.createGraphics();
                }
                drawTxtMark(graphics2, txtMarkPos);
            }
            if(graphics2 != null) graphics2.dispose();

            return imageOverlay;
        }
        return null;
    }


    /**
     * Encodes the parallel path's image with the same format and compress rules as
     * doScreenShotBytes; a null image gives a null result.
     */
    public byte[]  doScreenShotBytesCp(List<ServiceDTO> services, ImageDiyDTO imageDiyDTO, String id,
                                       String picMarkPos, JSONObject txtMarkPos, Integer compress, Integer format) throws Exception{
        BufferedImage img = doScreenShotImgCp(services, imageDiyDTO, id, picMarkPos, txtMarkPos);

        if(img == null) return  null;

        if(output) {
            try {
                ImageIO.write(img, "png", new File("D:\\clip\\result.png"));
            } catch (Exception ex){}
        }

        if(format > 0) img = toRgbImage(img);
        String imageType = format>0 ? "jpg":"png";
        byte[] bytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, imageType, os);
        bytes = os.toByteArray();
        os.close();
        if(format <= 0 && compress != null && compress > 0) {
            bytes = getCompressedImageAsByteArray(img, bytes.length);
        }
        return bytes;
    }

    /**
     * 截图并编码为图片字节
     * @param services
     * @param imageDiyDTO
     * @param id
     * @param picMarkPos
     * @param txtMarkPos
     * @param compress
     * @param format
     * @return
     * @throws Exception
     */
    public byte[]  doScreenShotBytesDo(String webService, List<ServiceDTO> services, ImageDiyDTO imageDiyDTO, String id,
                                       String picMarkPos, JSONObject txtMarkPos, Integer compress, Integer format) throws Exception{
        // Encodes the Param-based result. A positive format uses webp when ime.clip.webp is set
        // and JPEG otherwise, and anything else gives PNG. doScreenShotImgDo has already flattened
        // the image for JPEG.
        BufferedImage img = doScreenShotImgDo(webService, services, imageDiyDTO, id, picMarkPos, txtMarkPos,  format);

        if(img == null) return  null;

        // ImageIO writes webp only if a webp writer plugin is registered; without one, write
        // returns false and the stream stays empty.
        String formatT = webp ? "webp" : "jpg";

        String imageType = format>0 ? formatT: "png";
        byte[] bytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, imageType, os);
        bytes = os.toByteArray();
        os.close();
        if(format <= 0 && compress != null && compress > 0) {
            // The original PNG size is kept only for the debug line comparing it with the
            // recompressed size.
            int leng = bytes.length;
            bytes = getCompressedImageAsByteArray(img, leng);
            logger.debug(id + "-图片压缩后大小：" + leng + "-->" + bytes.length);
        }
        return bytes;
    }

    /**
     * Same encoding rules as doScreenShotBytesDo, applied to the image chosen in latest mode by
     * doScreenShotImgDo2.
     */
    public byte[]  doScreenShotBytesDo2(String webService, List<ServiceDTO> services, List<ImageDiyDTO> imageDiyDtos, String id,
                                       String picMarkPos, JSONObject txtMarkPos, Integer compress, Integer format,
                                        ObjectReference idRef) throws Exception{
        BufferedImage img = doScreenShotImgDo2(webService, services, imageDiyDtos, id, picMarkPos, txtMarkPos,  format, idRef);

        if(img == null) return  null;

        String formatT = webp ? "webp" : "jpg";

        String imageType = format>0 ? formatT: "png";
        byte[] bytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, imageType, os);
        bytes = os.toByteArray();
        os.close();
        if(format <= 0 && compress != null && compress > 0) {
            int leng = bytes.length;
            bytes = getCompressedImageAsByteArray(img, leng);
            logger.debug(id + "-图片压缩后大小：" + leng + "-->" + bytes.length);
        }
        return bytes;
    }


    /**
     * 封装截图参数，通过webService或本地截图，再绘制和加水印
     * @param services
     * @param imageDiyDTO
     * @param id
     * @param picMarkPos
     * @param txtMarkPos
     * @return
     * @throws Exception
     */
    public BufferedImage doScreenShotImgDo(String webService, List<ServiceDTO> services, ImageDiyDTO imageDiyDTO, String id,
                                           String picMarkPos, JSONObject txtMarkPos, Integer format) throws Exception{

        // Packs every service into a Param (tile URLs, grid size, tile size and crop window),
        // renders it either through the remote webService or locally, then applies geometry
        // drawing, optional resize, marks and JPEG flattening. Every service is cut to the first
        // service's envelope.
        BufferedImage result = null;

        // 参数封装
        Param param = new Param();
        param.width = imageDiyDTO.getWidth();
        param.height = imageDiyDTO.getHeight();
        param.serviceInfos = new ArrayList<>();
        // The Param itself never rescales here; sizing is left to ImageDrawer through the resize
        // setting below.
        param.resize = false;
        Envelope envelope = services.get(0).envelope;
        int count = 0;
        for(ServiceDTO serviceDTO:services)
        {
            count++;
            ImageCutter imageCutter = null;
            if(serviceDTO.isWms)
            {
                imageCutter = new ImageCutter(imageDiyDTO.getWidth(), imageDiyDTO.getHeight(), envelope);
            } else
            {
                SimplePoint pointLeftTop = getPointLeftTop(serviceDTO);
                double resolution = serviceDTO.getMatrixDTO().getResolution();
                imageCutter = new ImageCutter(pointLeftTop, resolution, envelope);
            }

            CutInfo cutInfo = new CutInfo();
            cutInfo.lengthX = imageCutter.lengthX;
            cutInfo.lengthY = imageCutter.lengthY;
            cutInfo.startX = imageCutter.startX;
            cutInfo.startY = imageCutter.startY;

            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.col = serviceDTO.colCount;
            serviceInfo.row = serviceDTO.rowCount;
            // index is 1-based in request order, matching the stacking order
            // doScreenShotImg(Param) uses.
            serviceInfo.index = count;
            if(!serviceDTO.isWms) {
                serviceInfo.tileHeight = serviceDTO.matrixDTO.getTileHeightPx();
                serviceInfo.tileWidth = serviceDTO.matrixDTO.getTileWidthPx();
            }
            serviceInfo.wms = serviceDTO.isWms;
            serviceInfo.cutInfo = cutInfo;
            // getTileInfo records tile positions relative to the grid's top-left tile, so the
            // stitcher can place them directly at multiples of the tile size.
            serviceInfo.tiles = getTileInfo(serviceDTO);

            serviceInfo.control = serviceDTO.getControl();
            serviceInfo.name = serviceDTO.getUrl();

            serviceInfo.id = serviceDTO.getId();

            param.serviceInfos.add(serviceInfo);
        }

        // A blank webService means the tiles are fetched and stitched in this JVM.
        if(StringUtils.isNotBlank(webService))
        {
            // 发送请求
            String json = JSONObject.toJSONString(param);
            Map<String, String> params = new HashMap<>();
            params.put("json", json);

            byte[] bytes = null;
            logger.debug("url:" + webService + "?" + json);
            // ClipByte endpoints are called with GET and the JSON as a query parameter, and the
            // XML reply is converted to JSON. A "base64Binary" element is decoded from Base64. A
            // "string" element holds comma-separated signed byte values, so "12,-3,7" becomes {12,
            // -3, 7}, and a value outside -128..127 throws NumberFormatException from this method.
            if(webService.endsWith("ClipByte"))
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Host", "localhost");
                String base64 = HttpClientUtil.doGetString(webService, params, headers);
                if(StringUtils.isNotBlank(base64))
                {
                    JSONObject jsonObj = XmlUtil.xml2Json(base64.trim());
                    if(jsonObj.containsKey("base64Binary")) {
                        String imgBase64 = jsonObj.getString("base64Binary");
                        if(StringUtils.isNotBlank(imgBase64)){
                            bytes = Base64.decodeBase64(imgBase64);
                        }
                    }
                    else if(jsonObj.containsKey("string")) {
                        String byteStr = jsonObj.getString("string");
                        if(StringUtils.isNotBlank(byteStr)){
                            String[] byteArr = byteStr.split(",");
                            bytes = new byte[byteArr.length];
                            for(int i=0; i<byteArr.length;i++) {
                                bytes[i] = Byte.parseByte(byteArr[i]);
                            }
                        }
                    }
                }
            } else
            {
                // Other endpoints receive the same JSON by POST and answer with raw image bytes;
                // the reference passed in is not read afterwards.
                ObjectReference ref = new ObjectReference();
                bytes = HttpClientUtil.doPostBytes(webService, params, null, ref);
            }
            json = null;
            params.clear();
            params = null;

            if(bytes == null)
            {
                logger.error("截图失败: " + webService);
                return  null;
            }
            result = toImage(bytes);
        } else
        {
            ObjectReference ref = new ObjectReference();
            // The local stitcher fills ref with the chosen service id and timing text; this method
            // ignores both.
            result = doScreenShotImg(param, ref);
        }

        param.clear();
        param = null;

        if(result != null)
        {
            if(output) {
                try {
                    ImageIO.write(result, "png", new File(outputPath + "/merge.png"));
                } catch (Exception ex){}
            }

            ImageDrawer imageDrawer = new ImageDrawer(result, imageDiyDTO, envelope);

            // resize is a nullable Boolean, so a missing setting counts as false and only draw()
            // is applied.
            if(resize != null && resize) {
                result = imageDrawer.drawAndResize();
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawResize.png"));
                    } catch (Exception ex){}
                }
            } else {
                result = imageDrawer.draw();
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/draw.png"));
                    } catch (Exception ex){}
                }
            }
            // One Graphics on the final image serves both marks and is disposed once afterwards.
            Graphics2D graphics = result.createGraphics();

            if(StringUtils.isNotBlank(picMarkPos) && waterMark != null) {
                drawPicMark(graphics, result, picMarkPos);
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawwater.png"));
                    } catch (Exception ex){}
                }
            }

            if(txtMarkPos != null) {
                drawTxtMark(graphics, txtMarkPos);
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawmark.png"));
                    } catch (Exception ex){}
                }
            }
            if(graphics != null) graphics.dispose();

            // A null or non-positive format keeps the alpha image for PNG. webp also keeps alpha,
            // and only the JPEG case is flattened onto white.
            if(format != null && format > 0)
            {
                // 图片的压缩只能是BufferedImage.TYPE_INT_RGB，该格式没有alpha。
                if(output && webp) {
                    try {
                        ImageIO.write(result, "webp", new File(outputPath + "/pngtowebp.webp"));
                    } catch (Exception ex){}
                }
                if(!webp) {
                    result = toRgbImage(result);
                    if(output) {
                        try {
                            ImageIO.write(result, "jpg", new File(outputPath + "/pngtojpg.jpg"));
                        } catch (Exception ex){}
                    }
                }
            }
        }
        return result;
    }

    public BufferedImage doScreenShotImgDo2(String webService, List<ServiceDTO> services, List<ImageDiyDTO> imageDiyDtos, String id,
                                           String picMarkPos, JSONObject txtMarkPos, Integer format,
                                            ObjectReference idRef) throws Exception{
        // Latest mode. Each service brings its own envelope and drawing settings, the local
        // stitcher uses the first fully loaded service counting from the end of the list, and
        // idRef tells this method which service that was. The ClipByte endpoint instead reports
        // nothing, so the last service's id is assumed.
        if(idRef == null) idRef = new ObjectReference();

        BufferedImage result = null;

        // 参数封装
        Param param = new Param();
        // Width and height come from the first ImageDiyDTO; doScreenShotBytesDo gives them all the
        // same values.
        param.width = imageDiyDtos.get(0).getWidth();
        param.height = imageDiyDtos.get(0).getHeight();
        param.serviceInfos = new ArrayList<>();
        param.resize = false;
        // latest switches doScreenShotImg(Param) from stacking all services to using a single one.
        param.latest = true;

        int count = 0;
        for(ServiceDTO serviceDTO:services)
        {
            Envelope envelope = serviceDTO.envelope;
            ImageCutter imageCutter = null;
            if(serviceDTO.isWms)
            {
                // count is still the 0-based position here, and it matches imageDiyDtos because
                // both lists were built from services in the same order.
                imageCutter = new ImageCutter(imageDiyDtos.get(count).getWidth(), imageDiyDtos.get(count).getHeight(), envelope);
            } else
            {
                SimplePoint pointLeftTop = getPointLeftTop(serviceDTO);
                double resolution = serviceDTO.getMatrixDTO().getResolution();
                imageCutter = new ImageCutter(pointLeftTop, resolution, envelope);
            }

            // Incremented before serviceInfo.index is set, so indexes are 1-based as in
            // doScreenShotImgDo.
            count++;

            CutInfo cutInfo = new CutInfo();
            cutInfo.lengthX = imageCutter.lengthX;
            cutInfo.lengthY = imageCutter.lengthY;
            cutInfo.startX = imageCutter.startX;
            cutInfo.startY = imageCutter.startY;

            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.col = serviceDTO.colCount;
            serviceInfo.row = serviceDTO.rowCount;
            serviceInfo.index = count;
            if(!serviceDTO.isWms) {
                serviceInfo.tileHeight = serviceDTO.matrixDTO.getTileHeightPx();
                serviceInfo.tileWidth = serviceDTO.matrixDTO.getTileWidthPx();
            }
            serviceInfo.wms = serviceDTO.isWms;
            serviceInfo.cutInfo = cutInfo;
            serviceInfo.tiles = getTileInfo(serviceDTO);

            serviceInfo.control = serviceDTO.getControl();
            serviceInfo.name = serviceDTO.getUrl();

            serviceInfo.id = serviceDTO.getId();

            param.serviceInfos.add(serviceInfo);
        }

        if(StringUtils.isNotBlank(webService))
        {
            // 发送请求
            String json = JSONObject.toJSONString(param);
            Map<String, String> params = new HashMap<>();
            params.put("json", json);

            byte[] bytes = null;
            logger.debug("url:" + webService + "?" + json);
            if(webService.endsWith("ClipByte"))
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Host", "localhost");
                String base64 = HttpClientUtil.doGetString(webService, params, headers);
                if(StringUtils.isNotBlank(base64))
                {
                    JSONObject jsonObj = XmlUtil.xml2Json(base64.trim());
                    if(jsonObj.containsKey("base64Binary")) {
                        String imgBase64 = jsonObj.getString("base64Binary");
                        if(StringUtils.isNotBlank(imgBase64)){
                            bytes = Base64.decodeBase64(imgBase64);
                        }
                    }
                    else if(jsonObj.containsKey("string")) {
                        String byteStr = jsonObj.getString("string");
                        if(StringUtils.isNotBlank(byteStr)){
                            String[] byteArr = byteStr.split(",");
                            bytes = new byte[byteArr.length];
                            for(int i=0; i<byteArr.length;i++) {
                                bytes[i] = Byte.parseByte(byteArr[i]);
                            }
                        }
                    }
                }
                // ClipByte的应答不带服务id，取最新模式最先尝试的服务（最后一个）
                idRef.setObj(services.get(services.size() - 1).getId());
            } else
            {
                // idRef is passed to the POST call, and the code below reads the chosen service id
                // from it.
                bytes = HttpClientUtil.doPostBytes(webService, params, null, idRef);
            }
            json = null;
            params.clear();
            params = null;

            if(bytes == null)
            {
                logger.error("截图失败: " + webService);
                return  null;
            }
            result = toImage(bytes);
        } else
        {
            // In latest mode the local stitcher sets idRef to the id of the service it used.
            result = doScreenShotImg(param, idRef);
        }

        param.clear();
        param = null;

        if(result != null)
        {
            // An idRef still empty at this point makes getObj() null and toString() throw; the
            // exception leaves this method.
            String serviceId = idRef.getObj().toString();

            if(output) {
                try {
                    ImageIO.write(result, "png", new File(outputPath + "/merge.png"));
                } catch (Exception ex){}
            }

            // Picks the drawing settings and envelope of the service that produced the image.
            // findFirst().get() throws NoSuchElementException when no id matches, and a null id
            // throws NullPointerException.
            ImageDiyDTO imageDiyDTO = imageDiyDtos.stream().filter(t->t.getId().equals(serviceId)).findFirst().get();

            Envelope envelope = services.stream().filter(t->t.getId().equals(serviceId)).findFirst().get().envelope;

            ImageDrawer imageDrawer = new ImageDrawer(result, imageDiyDTO, envelope);

            // Resize, marks and format handling follow the same steps as doScreenShotImgDo, but
            // use the matched service's envelope and ImageDiyDTO.
            if(resize != null && resize) {
                result = imageDrawer.drawAndResize();
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawResize.png"));
                    } catch (Exception ex){}
                }
            } else {
                result = imageDrawer.draw();
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/draw.png"));
                    } catch (Exception ex){}
                }
            }
            Graphics2D graphics = result.createGraphics();

            if(StringUtils.isNotBlank(picMarkPos) && waterMark != null) {
                drawPicMark(graphics, result, picMarkPos);
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawwater.png"));
                    } catch (Exception ex){}
                }
            }

            if(txtMarkPos != null) {
                drawTxtMark(graphics, txtMarkPos);
                if(output) {
                    try {
                        ImageIO.write(result, "png", new File(outputPath + "/drawmark.png"));
                    } catch (Exception ex){}
                }
            }
            if(graphics != null) graphics.dispose();

            if(format != null && format > 0)
            {
                // 图片的压缩只能是BufferedImage.TYPE_INT_RGB，该格式没有alpha。
                if(output && webp) {
                    try {
                        ImageIO.write(result, "webp", new File(outputPath + "/pngtowebp.webp"));
                    } catch (Exception ex){}
                }
                if(!webp) {
                    result = toRgbImage(result);
                    if(output) {
                        try {
                            ImageIO.write(result, "jpg", new File(outputPath + "/pngtojpg.jpg"));
                        } catch (Exception ex){}
                    }
                }
            }
        }
        return result;
    }

    
    /**
     * 根据参数获取瓦片，拼接并剪裁；ref返回所用服务的id和耗时信息
     * @param param
     * @return
     */
    public BufferedImage doScreenShotImg(Param param, ObjectReference ref){
        // Downloads and stitches the tiles described by a Param. In latest mode it tries services
        // from the end of the list and keeps one; otherwise it fetches every tile of every service
        // in parallel and stacks the cropped results in list order. Timing text goes to ref's
        // message and, in latest mode, the chosen service id to ref's object. Any exception is
        // logged with the parameters and gives null.
        if(ref == null) ref = new ObjectReference();
        try {
            logger.debug("截图参数" + JSONObject.toJSONString(param));
            StringBuilder sb = new StringBuilder();
            if(param == null || param.serviceInfos == null)
            {
                logger.error("截图失败,参数paramStr转对象为空");
                return null;
            }

            sb.append("截图信息：服务数量" + param.serviceInfos.size() + "," );
            Long startTime = System.currentTimeMillis();
            BufferedImage resultImg = null;

            Long endTime = 0L;

            if(param.latest)
            {
                // 顺序调用
                ServiceInfo service = null;
                // Walks from the last service backwards, fetching its tiles one by one, and stops
                // at the first service whose every tile download returns data. A service that
                // fails part-way keeps the tiles it already decoded for the fallback below.
                for(int i=param.serviceInfos.size()-1; i>=0; i--)
                {
                    ServiceInfo serviceInfo = param.serviceInfos.get(i);
                    sb.append("服务[" + serviceInfo.name +"]瓦片数量：" + serviceInfo.tiles.size() + "," );

                    boolean noimg = false;
                    for(TileInfo tile:serviceInfo.tiles)
                    {
                        String serviceUrl = tile.serviceUrl;
                        if (StringUtils.isNotBlank(serviceInfo.control)) {
                            serviceUrl += "&control=" + serviceInfo.control;
                        }
                        Map<String, String> header = new HashMap<>();
                        // Only latest-mode tile requests carry this browser-like User-Agent; the
                        // parallel branch sends no headers.
                        header.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36");
                        byte[] data = HttpClientUtil.doGetBytes(serviceUrl, null, header, false);
                        if(data == null) {
                            noimg = true;
                            break;
                        }
                        tile.img = toImage(data);
                        data = null;
                    }

                    // Success is judged on downloaded data, not on decoding, so a service whose
                    // bytes fail to decode still counts as complete and leaves blank tiles.
                    if(!noimg) {
                        service = serviceInfo;
                        break;
                    }
                }

                if(service == null) {    // 没有瓦片全部加载成功的服务
                    // 从后往前取第一个有瓦片的service
                    for(int i=param.serviceInfos.size()-1; i>=0; i--)
                    {
                        // Reaching this point means every service was tried, so each holds the
                        // tiles decoded before its first failure; the last service with at least
                        // one decoded tile is used.
                        ServiceInfo serviceInfo = param.serviceInfos.get(i);
                        if(serviceInfo.tiles.stream().filter(t1->t1.img != null).findFirst().isPresent())
                        {
                            service = serviceInfo;
                            break;
                        }
                    }
                }

                if(service == null) { // 截取的范围内一个没有
                    // Clears every tile, URL and list before returning null so the partly decoded
                    // images can be garbage-collected.
                    for(ServiceInfo s: param.serviceInfos)
                    {
                        for(TileInfo t : s.tiles)
                        {
                            t.img = null;
                            t.serviceUrl = null;
                        }

                        s.tiles.clear();
                        s.tiles = null;
                        s.cutInfo = null;
                        s.control = null;
                        s = null;
                    }

                    param.serviceInfos.clear();
                    param.serviceInfos = null;

                    param = null;
                    return null;
                }
                endTime = System.currentTimeMillis();

                // 可能要借助wms进行截图
                int imageWidth = 0;
                int imageHeight = 0;
                // A WMS canvas is exactly the crop size; a tiled canvas is the whole grid, for
                // example 3 columns × 2 rows of 256 px tiles gives 768×512.
                if(service.wms)
                {
                    imageWidth = service.cutInfo.lengthX;
                    imageHeight = service.cutInfo.lengthY;
                }
                else
                {
                    imageWidth = service.tileWidth * service.col;
                    imageHeight = service.tileHeight * service.row;
                }
                BufferedImage serviceImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics graphService = serviceImg.createGraphics();
                if(service.wms) // wms;
                {
                    for(TileInfo tile: service.tiles) {
                        if(tile.img != null) {
                            graphService.drawImage(tile.img, 0, 0, null);
                            tile.img = null;
                        }
                        tile = null;
                    }
                } else {
                    int j=0;
                    for(TileInfo tile: service.tiles) {
                        j++;
                        if(tile.img != null) {
                            // tile.x and tile.y are relative grid positions, so tile (2,1) with
                            // 256 px tiles is drawn at (512,256). Tiles that never loaded leave
                            // transparent gaps.
                            graphService.drawImage(tile.img, tile.x * service.tileWidth, tile.y * service.tileHeight, null);
                            if (output) {
                                try {
                                    ImageIO.write(tile.img, "png", new File(outputPath + "/" + j + ".png"));
                                } catch (Exception ex) {
                                }
                            }
                            tile.img = null;
                        }
                        tile = null;
                    }
                }
                graphService.dispose();
                // getSubimage shares pixels with serviceImg and throws RasterFormatException when
                // the crop window does not fit inside the canvas; the outer catch then returns
                // null.
                resultImg = serviceImg.getSubimage(service.cutInfo.startX, service.cutInfo.startY, service.cutInfo.lengthX, service.cutInfo.lengthY);

                if(output) {
                    try {
                        ImageIO.write(resultImg, "png", new File(outputPath + "/cut.png"));
                    } catch (Exception ex){}
                }

                ref.setObj(service.id);

                service.tiles.clear();
                service.tiles = null;
                service.cutInfo = null;
                service.control = null;
                service = null;
            } else {
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (ServiceInfo serviceInfo : param.serviceInfos) {
                    sb.append("服务[" + serviceInfo.name + "]瓦片数量：" + serviceInfo.tiles.size() + ",");
                    for (TileInfo tile : serviceInfo.tiles) {
                        // Each task writes only its own tile.img, and join below makes those
                        // writes visible before stitching. A failed download leaves img null and
                        // the tile transparent.
                        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                            String serviceUrl = tile.serviceUrl;
                            if (StringUtils.isNotBlank(serviceInfo.control)) {
                                serviceUrl += "&control=" + serviceInfo.control;
                            }
                            byte[] data = HttpClientUtil.doGetBytes(serviceUrl, null, null,false);
                            if (data != null) {
                                tile.img = toImage(data);
                            }
                            data = null;
                        }, executor);

                        futures.add(future);
                    }
                }

                CompletableFuture<Void>[] futuresT = futures.toArray(new CompletableFuture[0]);
                // 等待所有任务完成
                CompletableFuture.allOf(futuresT).join();

                endTime = System.currentTimeMillis();

                Graphics graphResult = null;

                // 遍历每个服务信息
                int i = 0;
                // Services are stitched in list order, so later services are painted over earlier
                // ones.
                for (ServiceInfo service : param.serviceInfos) {
                    i++;
                    // 可能要借助wms进行截图
                    int imageWidth = 0;
                    int imageHeight = 0;
                    if (service.wms) {
                        imageWidth = service.cutInfo.lengthX;
                        imageHeight = service.cutInfo.lengthY;
                    } else {
                        imageWidth = service.tileWidth * service.col;
                        imageHeight = service.tileHeight * service.row;
                    }
                    BufferedImage serviceImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
                    Graphics graphService = serviceImg.createGraphics();

                    // 遍历绘制
                    if (service.wms) // wms;
                    {
                        for (TileInfo tile : service.tiles) {
                            if (tile.img != null) {
                                graphService.drawImage(tile.img, 0, 0, null);
                                tile.img = null;
                            }
                            tile = null;
                        }
                    } else {
                        int j = 0;
                        for (TileInfo tile : service.tiles) {
                            j++;
                            if (tile.img != null) {
                                graphService.drawImage(tile.img, tile.x * service.tileWidth, tile.y * service.tileHeight, null);
                                if (output) {
                                    try {
                                        ImageIO.write(tile.img, "png", new File(outputPath + "/" + i + "_" + j + ".png"));
                                    } catch (Exception ex) {
                                    }
                                }
                                tile.img = null;
                            }
                            tile = null;
                        }
                    }
                    graphService.dispose();

                    if (resultImg == null) {
                        // The first service's crop becomes the result; its size defines the final
                        // image, and because getSubimage shares pixels, later drawing also lands
                        // in that service's canvas.
                        resultImg = serviceImg.getSubimage(service.cutInfo.startX, service.cutInfo.startY, service.cutInfo.lengthX, service.cutInfo.lengthY);
                        graphResult = resultImg.createGraphics();

                        if (output) {
                            try {
                                ImageIO.write(resultImg, "png", new File(outputPath + "/" + i + "_cut.png"));
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        // Later services copy their crop window scaled into the full result. For
                        // example, a window starting at (40,10) with size 1000×600 maps source
                        // (40,10)-(1040,610) onto (0,0)-(500,300) of a 500×300 result.
                        graphResult.drawImage(serviceImg,
                                0, 0, resultImg.getWidth(), resultImg.getHeight(),
                                service.cutInfo.startX, service.cutInfo.startY, service.cutInfo.startX + service.cutInfo.lengthX, service.cutInfo.startY + service.cutInfo.lengthY, null);

                        if (output) {
                            try {
                                ImageIO.write(resultImg, "png", new File(outputPath + "/" + i + "_cut.png"));
                            } catch (Exception ex) {
                            }
                        }
                    }

                    service.tiles.clear();
                    service.tiles = null;
                    service.cutInfo = null;
                    service.control = null;
                    service = null;
                }
            }

            Long endTime1 = System.currentTimeMillis();
            // Rescales only when resize is requested, both target sizes are positive and the
            // stitched size differs, using SCALE_SMOOTH into a new ABGR image.
            if(resultImg != null && param.resize)
            {
                int wid = resultImg.getWidth();
                int hei = resultImg.getHeight();

                logger.debug("wid:" + wid + " hei:"+ hei + "-->" + param.width + " " + param.height);
                if( param.width > 0 && param.height > 0 && (wid != param.width || hei != param.height)) {
                    // 缩放
                    Image scaleImage = resultImg.getScaledInstance(param.width, param.height, Image.SCALE_SMOOTH);
                    BufferedImage resizeImg = new BufferedImage(param.width, param.height, BufferedImage.TYPE_4BYTE_ABGR);

                    Graphics graphResize = resizeImg.getGraphics();
                    graphResize.drawImage(scaleImage, 0, 0, param.width, param.height, null);

                    resultImg.getGraphics().dispose();
                    graphResize.dispose();
                    resultImg = resizeImg;
                }
                if(output) {
                    try {
                        ImageIO.write(resultImg, "png", new File(outputPath + "/resize.png"));
                    } catch (Exception ex) {
                    }
                }
            }

            Long endTime2 = System.currentTimeMillis();

            // 清除掉中间信息
            param.serviceInfos.clear();
            param.serviceInfos = null;
            param = null;
            // The three spans are download, stitch and resize times in milliseconds; in latest
            // mode the download span also covers the sequential fallbacks.
            sb.append("获取瓦片耗时:"+ (endTime-startTime)+"ms," );
            sb.append("瓦片融合耗时:"+ (endTime1-endTime)+"ms," );
            sb.append("结果缩放耗时:"+ (endTime2-endTime1)+"ms," );
            ref.setMsg(sb.toString());
            return resultImg;

        }
        catch (Exception ex){
            logger.error("截图异常", ex);
            logger.error("截图异常参数" + JSONObject.toJSONString(param));
            return null;
        }
    }


    /**
     * Positions "1" to "9" run clockwise from top-left (1 top-left, 3 top-right, 5 bottom-right, 7
     * bottom-left) and end with 9 at the centre; any other value also centres. Coordinates below 0
     * are clamped to 0 when the logo is larger than the image. For example, an 800 px wide image
     * with a 200 px logo gives x = 600 for "3" and x = 300 for "2".
     */
    private void drawPicMark(Graphics2D graphics, BufferedImage imageOverlay, String picMarkPos)
    {
        try {
            int x = 0;
            int y = 0;
            switch (picMarkPos){
                case "1":   //左上
                    x = 0;
                    y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "2":   //中上
                    x = imageOverlay.getWidth() / 2 - waterMark.getWidth() / 2;
                    if(x<0) x = 0;
                    y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "3":   //右上
                    x = imageOverlay.getWidth() - waterMark.getWidth();
                    if(x<0) x = 0;
                    y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "4":   //右中
                    x = imageOverlay.getWidth() - waterMark.getWidth();
                    if(x<0) x = 0;
                    y = imageOverlay.getHeight() / 2 - waterMark.getHeight() / 2;
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "5":   //右下
                    x = imageOverlay.getWidth() - waterMark.getWidth();
                    if(x<0) x = 0;
                    y = imageOverlay.getHeight() - waterMark.getHeight();
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "6":   //中下
                    x = imageOverlay.getWidth() / 2 - waterMark.getWidth() / 2;
                    if(x<0) x = 0;
                    y = imageOverlay.getHeight() - waterMark.getHeight();
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "7":   //左下
                    x = 0;
                    y = imageOverlay.getHeight() - waterMark.getHeight();
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "8":   //左中
                    x = 0;
                    y = imageOverlay.getHeight() / 2 - waterMark.getHeight() / 2;
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                case "9":   //中间
                    x = imageOverlay.getWidth() / 2 - waterMark.getWidth() / 2;
                    if(x<0) x = 0;
                    y = imageOverlay.getHeight() / 2 - waterMark.getHeight() / 2;
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
                default:    //中间
                    x = imageOverlay.getWidth() / 2 - waterMark.getWidth() / 2;
                    if(x<0) x = 0;
                    y = imageOverlay.getHeight() / 2 - waterMark.getHeight() / 2;
                    if(y<0) y = 0;
                    graphics.drawImage(waterMark, x, y, null);
                    break;
            }
        }
        catch (Exception ex)
        {
            logger.error("添加图片水印失败", ex);
        }
    }

    private void drawTxtMark(Graphics2D graphics, JSONObject txtMarkPos)
    {
        try {   // 文字水印属性：{"txt" : "测试文字水印", "size" : 50, "color" : "#4500FF", "x" : "300","y":"400"}
            String txt = txtMarkPos.getString("txt");
            // A missing x, y or size makes getInteger return null, and unboxing throws; the catch
            // logs it and no text is drawn.
            int posx = txtMarkPos.getInteger("x");
            int posy = txtMarkPos.getInteger("y");
            int size = txtMarkPos.getInteger("size");
            String color = txtMarkPos.getString("color");
            if(StringUtils.isNotBlank(txt)) {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Font f = new Font("宋体", Font.PLAIN, size);
                // The leading "#" is skipped and the rest is parsed as hexadecimal, so "#4500FF"
                // becomes 0x4500FF. Color(int) takes only the low 24 bits, so the text is always
                // opaque.
                graphics.setColor(new Color(Integer.parseInt(color.substring(1), 16)));
                graphics.setFont(f);
                // drawString places y at the text baseline, so a y near 0 pushes most of the
                // glyphs above the image.
                graphics.drawString(txt, posx, posy);
            }
        }
        catch (Exception ex)
        {
            logger.error("添加文字水印失败", ex);
        }
    }


    /**
     * jpg不支持alpha，绘制到白底的TYPE_INT_RGB图片上
     */
    private BufferedImage toRgbImage(BufferedImage img) {
        // Drawing with Color.white as background fills every transparent pixel with white, so the
        // JPEG shows white where no layer had data.
        BufferedImage rgbImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphRgb = rgbImg.createGraphics();
        graphRgb.drawImage(img, 0, 0, Color.white, null);
        graphRgb.dispose();
        return rgbImg;
    }

    /**
     * The length of the first PNG encoding only sizes the initial buffer; the stream grows as
     * needed, so the result can be larger or smaller than the input.
     */
    private byte[] getCompressedImageAsByteArray(final BufferedImage image, final int inputLen) throws IOException
    {
        // Temp stream with an initial capacity of half the input length
        final ByteArrayOutputStream tempStream = new ByteArrayOutputStream(inputLen / 2);

        final PngEncoder encoder = new PngEncoder();
        encoder.setCompressed(true);

        encoder.write(image, tempStream);
        tempStream.flush();
        tempStream.close();

        return tempStream.toByteArray();
    }

    /**
     * 解析返回的图片
     * @param data
     * @return
     */
    public BufferedImage toImage(byte[] data) {
        // Bytes matching the fixed eight-byte signature go through PngImage and everything else
        // through ImageIO.read, which returns null for formats it cannot read. Any exception,
        // including null input, is logged and turns into null.
        try {
            BufferedImage image;
            if(isPng(data)) {
                image = new PngImage().read(new ByteArrayInputStream(data), true);
            }
            else {
                image = ImageIO.read(new ByteArrayInputStream(data));
            }

            return image;
        }catch (Exception ex){
            logger.error("byte 数组转image异常", ex);
            return null;
        }

    }

    private boolean isPng(byte[] data){
        // copyOfRange pads with zeros when data has fewer than eight bytes, so short input simply
        // fails the comparison instead of throwing.
        return ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 8)).getLong() == 0x89504e470d0a1a0aL;
    }

    /**
     * 计算左上角坐标
     * @param serviceDTO
     * @return
     */
    private SimplePoint getPointLeftTop(ServiceDTO serviceDTO) {
        // Map coordinate of the top-left pixel of the tile grid. Columns grow eastward from X_MIN
        // and rows southward from Y_MAX. For example, X_MIN -180, column 3, 256 px tiles and
        // resolution 0.01 give -180 + 3 × 256 × 0.01 = -172.32.
        int columnIndex = serviceDTO.columnIndexMin;
        int rowIndex = serviceDTO.rowIndexMin;
        double lon = columnIndex * serviceDTO.matrixDTO.getTileWidthPx() * serviceDTO.matrixDTO.getResolution() + serviceDTO.X_MIN;
        double lat = serviceDTO.Y_MAX - rowIndex * serviceDTO.matrixDTO.getTileHeightPx() * serviceDTO.matrixDTO.getResolution();
        return new SimplePoint(lon, lat);
    }



    /**
     * 获取瓦片列表
     * @return
     */
    private List<TileInfo> getTileInfo(ServiceDTO serviceDTO)
    {
        // One TileInfo per tile, walked column by column. A WMS service gets a single entry
        // holding its full GetMap URL at (0,0). For tiled services the request URL uses absolute
        // tile indices, while x and y keep the position relative to the grid's top-left tile for
        // stitching.
        List<TileInfo> results = new ArrayList<>();
        if(serviceDTO.isWms) {
            TileInfo tileInfo = new TileInfo();
            tileInfo.serviceUrl = serviceDTO.getUrl();
            tileInfo.x = 0;
            tileInfo.y = 0;
            results.add(tileInfo);
        } else {
            for (int i = 0; i < serviceDTO.colCount; i++) {
                for (int j = 0; j < serviceDTO.rowCount; j++) {
                    // 请求用实际行列号，瓦片信息中记录相对范围左上角的行列号
                    int x = i + serviceDTO.columnIndexMin;
                    int y = j + serviceDTO.rowIndexMin;
                    Map<String, String> param = new LinkedHashMap<>(8);
                    String url = serviceDTO.getUrl();
                    String type = serviceDTO.getType();
                    // The control parameter is not added here; doScreenShotImg(Param) appends it
                    // from ServiceInfo.control when it builds each request.
                    if ("vtile".equalsIgnoreCase(type)) {
                        param.put("x", String.valueOf(x));
                        param.put("y", String.valueOf(y));
                        param.put("l", String.valueOf(serviceDTO.matrixDTO.getLevel()));
                        param.put("styleId", serviceDTO.getStyle());
                        param.put("tilesize", String.valueOf(serviceDTO.matrixDTO.getTileWidthPx()));
                    } else if ("wmts".equalsIgnoreCase(type)) {
                        param.put("service", "WMTS");
                        param.put("request", "GetTile");
                        param.put("tileSize", String.valueOf(serviceDTO.matrixDTO.getTileWidthPx()));
                        param.put("TileMatrix", String.valueOf(serviceDTO.matrixDTO.getLevel()));
                        param.put("TileCol", String.valueOf(x));
                        param.put("TileRow", String.valueOf(y));
                        if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getVersion())) {
                            param.put("version", serviceDTO.matrixDTO.getVersion());
                        }
                        if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getLayer())) {
                            param.put("layer", serviceDTO.matrixDTO.getLayer());
                        }
                        if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getTileMatrixSet())) {
                            param.put("TileMatrixSet", serviceDTO.matrixDTO.getTileMatrixSet());
                        }
                        if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getStyle())) {
                            param.put("style", serviceDTO.matrixDTO.getStyle());
                        }
                    }


                    // Joins parameters onto URLs with or without an existing query. For example
                    // "base/tile" becomes "base/tile?x=10&y=4&l=5&styleId=s&tilesize=512", and
                    // "base/tile?k=v" gets "&" before the first parameter.
                    if (!url.contains("?")) {
                        url += "?";
                    }
                    if (!url.endsWith("?") && param != null && !param.isEmpty()) {
                        url += "&";
                    }
                    int count = 0;
                    for (Map.Entry<String, String> kv : param.entrySet()) {
                        count += 1;
                        url += kv.getKey() + "=" + kv.getValue();
                        if (count < param.size()) {
                            url += "&";
                        }
                    }

                    TileInfo tileInfo = new TileInfo();
                    tileInfo.serviceUrl = url;
                    // The relative index is stored, so a tile at absolute column 10 in a grid
                    // starting at column 8 is placed at x = 2.
                    tileInfo.x = i;
                    tileInfo.y = j;
                    results.add(tileInfo);
                }
            }
        }

        return results;
    }



    /**
     * A Boolean rather than a boolean, so an empty value leaves it null; the call sites treat null
     * as false.
     */
    @Value("${ime.clip.resize}")
    private Boolean resize;


    @Value("${ime.clip.count}")
    private Integer clipCount;

    @Value("${ImageIO.useCache}")
    private Boolean useCache;

    @Value("${ImageIO.useCache.Dir}")
    private String cacheDir;


    /**
     * Turns on debug image dumps throughout the pipeline; every dump swallows its own write
     * errors.
     */
    @Value("${ime.clip.output}")
    private boolean output;

    @Value("${ime.clip.outputpath}")
    private String outputPath;

    /**
     * Chooses webp instead of JPEG for positive formats in the Param-based encoders, and skips the
     * RGB flattening there.
     */
    @Value("${ime.clip.webp}")
    private boolean webp;

    /**
     * Tile offset relative to the service's top-left tile. A new instance per loop step gives each
     * async task its own coordinates.
     */
    public static class Position {
        int x;
        int y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Parallel-path fetch for one service. A WMS service returns the GetMap bytes as they are. For
     * tiled services every tile is downloaded on the executor, the encoded tiles are concatenated
     * into one buffer described by "col_row_length" entries, and ImageSynthesis.Splicing stitches
     * and crops them in native code into PNG bytes. Returns null when no tile arrived.
     */
    public byte[] fromServiceStreamCp(String id, ServiceDTO serviceDTO, Integer index, ImageCutter cut) {
        if(serviceDTO.isWms) {
            try {
                return fromWms(serviceDTO);
            } catch (Exception e) {
                logger.error("获取服务影像: " + serviceDTO.getUrl() + "异常", e);
            }
            return null;
        }

        List<SimgleImageInfo> simgleImageInfos = Collections.synchronizedList(new ArrayList<>());

        AtomicInteger atomicInteger = new AtomicInteger();
        int totalLength = 0;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < serviceDTO.colCount; i++) {
            for (int j = 0; j < serviceDTO.rowCount; j++) {
                Position tilePosition = new Position(i, j);
                CompletableFuture<Void> future = CompletableFuture.runAsync(() ->{
                    byte[] imgBytes =  getImageBytes(id + "服务" + index + "_" + tilePosition.x + "_" + tilePosition.y, tilePosition, serviceDTO);
                    if(output) {
                        try {
                            ImageIO.write(toImage(imgBytes), "png", new File("D:\\clip\\" + index + "_" + tilePosition.x + "_" + tilePosition.y + ".png"));
                        } catch (Exception ex){}
                    }
                    if(imgBytes != null) {
                        // The byte total and the list entry are updated by the same task, and only
                        // for non-null data, so after join the total equals the sum of the listed
                        // lengths and the buffer below fits exactly.
                        atomicInteger.addAndGet(imgBytes.length);

                        SimgleImageInfo simgleImageInfo = new SimgleImageInfo();
                        simgleImageInfo.setCol(tilePosition.x);
                        simgleImageInfo.setRow(tilePosition.y);
                        simgleImageInfo.setWidth(serviceDTO.matrixDTO.getTileWidthPx());
                        simgleImageInfo.setHeight(serviceDTO.matrixDTO.getTileHeightPx());
                        simgleImageInfo.setImgBytes(imgBytes);

                        simgleImageInfos.add(simgleImageInfo);
                    }
                },executor);
                futures.add(future);
            }
        }

        CompletableFuture<Void>[] futuresT = futures.toArray(new CompletableFuture[0]);
        CompletableFuture.allOf(futuresT).join();

        totalLength = atomicInteger.get();

        if(!simgleImageInfos.isEmpty())
        {
            byte[] result = new byte[totalLength];
            VectorString vectorString = new VectorString();
            int pos = 0;
            // The list is in completion order, but copying and describing in the same loop keeps
            // each offset aligned with its descriptor. For example, tiles of 1200 and 900 bytes
            // fill offsets 0 and 1200 and are described as "0_0_1200" and "1_0_900".
            for(SimgleImageInfo info : simgleImageInfos)
            {
                System.arraycopy(info.getImgBytes(),0, result, pos ,info.getImgBytes().length);
                pos += info.getImgBytes().length;
                vectorString.add(info.getCol() + "_" + info.getRow() + "_" + info.getImgBytes().length);
            }

            ImageSynthesis imageSynthesis = new ImageSynthesis();

            // The crop is passed as corners: start (30,20) with size 800×600 becomes
            // (30,20,830,620) in pixels of the stitched grid.
            result = imageSynthesis.Splicing(result, vectorString, cut.startX, cut.startY, cut.startX + cut.lengthX, cut.startY + cut.lengthY, "png");
            // The native wrappers are released explicitly with delete().
            vectorString.delete();
            imageSynthesis.delete();

            if(output) {
                try {
                    ImageIO.write(toImage(result), "png", new File("D:\\clip\\" + index + "_result.png"));
                } catch (Exception ex){}
            }
            return result;
        }

        return null;
    }

    /**
     * Any exception is ignored so that cleanup cannot interrupt the overlay loop.
     */
    private void dispose(BufferedImage img) {
        try {
            if(img != null) {
                img.getGraphics().dispose();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sequential-path fetch for one service. A WMS service returns its decoded GetMap image. For a
     * tiled service a canvas of tileWidth × columns by tileHeight × rows is filled by parallel
     * tile tasks; failed tiles are logged and left transparent. The method waits for all tasks
     * before disposing the Graphics, so no task draws on a disposed context.
     */
    private BufferedImage fromService(ServiceDTO serviceDTO, String id, Integer index) {
        if(serviceDTO.isWms) {
            try {
                byte[] data = fromWms(serviceDTO);
                if (data != null) {
                    return toImage(data);
                } else {
                    logger.error("获取服务影像: " + serviceDTO.getUrl() + "异常");
                }
            } catch (Exception e) {
                logger.error("获取服务影像: " + serviceDTO.getUrl() + "异常", e);
            }

            return null;
        }

        int imageWidth = serviceDTO.matrixDTO.getTileWidthPx() * serviceDTO.colCount;
        int imageHeight = serviceDTO.matrixDTO.getTileHeightPx() * serviceDTO.rowCount;
        BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D graphics = bufferedImage.createGraphics();

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < serviceDTO.colCount; i++) {
            for (int j = 0; j < serviceDTO.rowCount; j++) {
                Position tilePosition = new Position(i, j);
                CompletableFuture<Void> future = CompletableFuture.runAsync(() ->{
                    try {
                        // Requests use the absolute tile index, while merge places the tile by its
                        // relative position.
                        int x = tilePosition.x + serviceDTO.columnIndexMin;
                        int y = tilePosition.y + serviceDTO.rowIndexMin;
                        String key = buildKey(serviceDTO, x, y);
                        byte[] data = fromUrl(id + "服务" + index + "_" + tilePosition.x + "_" + tilePosition.y, serviceDTO, x, y);
                        if (data != null) {
                            merge(graphics, serviceDTO, data, tilePosition);
                        } else {
                            logger.warn("未获取到瓦片: " + key);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }, executor);

                futures.add(future);
            }
        }

        //等待所有任务完成
        CompletableFuture<Void>[] futuresT = futures.toArray(new CompletableFuture[0]);
        CompletableFuture.allOf(futuresT).join();
        graphics.dispose();

        return bufferedImage;
    }



    /**
     * 获取wms服务影像
     * @param serviceDTO
     * @return
     */
    private byte[] fromWms(ServiceDTO serviceDTO) throws Exception {
        //getmap
        return fromUrl("wms",serviceDTO, 0, 0);
    }

    /**
     * Fetches and decodes a single tile; an empty or missing reply is logged and gives null, as
     * does any exception.
     */
    private BufferedImage getImage(Position tilePosition, ServiceDTO serviceDTO) {
        try {
            byte[] data = null;
            int x = tilePosition.x + serviceDTO.columnIndexMin;
            int y = tilePosition.y + serviceDTO.rowIndexMin;
            String key = buildKey(serviceDTO, x, y);
            data = fromUrl("test",serviceDTO, x, y);
            if (data != null && data.length > 0) {
                return toImage(data);
            } else {
                logger.error("未获取到瓦片: " + key);
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取瓦片失败", e);
        }
        return null;
    }

    /**
     * Returns the raw tile bytes. A zero-length reply is treated like a missing one, and
     * exceptions are logged and give null, so a single bad tile never aborts the parallel splice.
     */
    public byte[] getImageBytes(String title, Position tilePosition, ServiceDTO serviceDTO){

        try {
            byte[] data = null;
            int x = tilePosition.x + serviceDTO.columnIndexMin;
            int y = tilePosition.y + serviceDTO.rowIndexMin;
            String key = buildKey(serviceDTO, x, y);
            data = fromUrl(title, serviceDTO, x, y);
            if (data != null && data.length > 0) {
                return  data;
            } else {
                logger.warn("未获取到瓦片: " + key);
            }

        } catch (Exception e) {
            logger.error("获取瓦片失败", e);
        }
        return null;
    }
    /**
     * 请求瓦片数据
     * @param title
     * @param serviceDTO
     * @param i
     * @param j
     * @return
     */
    public byte[] fromUrl(String title, ServiceDTO serviceDTO, int i, int j){
        // Builds the query for one tile, in insertion order through the LinkedHashMap. vtile
        // requests send control as a parameter, unlike the URLs built by getTileInfo. Optional
        // wmts keys are sent only when non-blank. Other types, such as wms, send no parameters, so
        // the prepared GetMap URL is fetched as it is.
        Map<String, String> param = new LinkedHashMap<>(8);
        String url = serviceDTO.getUrl();
        String type = serviceDTO.getType();
        if ("vtile".equalsIgnoreCase(type)) {
            param.put("x", String.valueOf(i));
            param.put("y", String.valueOf(j));
            param.put("l", String.valueOf(serviceDTO.matrixDTO.getLevel()));
            param.put("styleId", serviceDTO.getStyle());
            param.put("tilesize", String.valueOf(serviceDTO.matrixDTO.getTileWidthPx()));
            param.put("control", serviceDTO.getControl());
        } else if ("wmts".equalsIgnoreCase(type)) {
            param.put("service", "WMTS");
            param.put("request", "GetTile");
            param.put("tileSize", String.valueOf(serviceDTO.matrixDTO.getTileWidthPx()));
            param.put("TileMatrix", String.valueOf(serviceDTO.matrixDTO.getLevel()));
            param.put("TileCol", String.valueOf(i));
            param.put("TileRow", String.valueOf(j));
            if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getVersion())) {
                param.put("version", serviceDTO.matrixDTO.getVersion());
            }
            if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getLayer())) {
                param.put("layer", serviceDTO.matrixDTO.getLayer());
            }
            if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getTileMatrixSet())) {
                param.put("TileMatrixSet", serviceDTO.matrixDTO.getTileMatrixSet());
            }
            if (StringUtils.isNotBlank(serviceDTO.matrixDTO.getStyle())) {
                param.put("style", serviceDTO.matrixDTO.getStyle());
            }
        }


        // Debug counter logged at error level. The time is in whole seconds, because the
        // millisecond difference is divided by 1000 in long arithmetic.
        if(countVtile){
            if(callCount.get() == 0){
                startTime = System.currentTimeMillis();
            }
            Long endTime = System.currentTimeMillis();
            logger.error("第"+callCount.incrementAndGet()+"次调用:" + (endTime-startTime)/1000 + " s");
        }


        return HttpClientUtil.doGetBytes(title, url, param,  null);
    }

    private void merge(Graphics2D graphics, ServiceDTO serviceDTO, byte[] data, Position position) throws Exception {
        BufferedImage image = toImage(data);
        if(image != null) {
            // Relative tile position times tile size, so tile (1,2) with 256 px tiles lands at
            // (256,512).
            int mergeX = serviceDTO.matrixDTO.getTileWidthPx() * position.x;
            int mergeY = serviceDTO.matrixDTO.getTileHeightPx() * position.y;
            // 各瓦片在线程池中并行下载，Graphics2D不是线程安全的，逐个绘制
            synchronized (graphics) {
                graphics.drawImage(image, mergeX, mergeY, null);
            }
        } else {
            // A tile that cannot be decoded is reported on standard output and left transparent on
            // the canvas.
            System.out.printf("读取瓦片失败, x=%d, y=%d", position.x, position.y);
        }
    }

    /**
     * Builds "url_style_column_row_level", for example "svc_s_10_4_5". In this class it only
     * labels log messages about missing tiles.
     */
    private String buildKey(ServiceDTO serviceDTO, int i, int j) {
        return String.format("%s_%s_%d_%d_%d", serviceDTO.getUrl(), serviceDTO.getStyle(), i, j, serviceDTO.matrixDTO.getLevel());
    }
}
