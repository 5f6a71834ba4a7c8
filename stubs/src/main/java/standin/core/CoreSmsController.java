package standin.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.vo.sms.SendSmsResultVO;
import com.prirera.data.center.entity.dto.monitor.SendShortMessageDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the SMS service of the platform core service (mispt-core, /sms/send/**), as CoreClient.sendBySceneCode
 * calls it: the text is the seeded template of the scene code (smsTemplates of {@link CoreStore}) with its ${name}
 * parameters filled in; nothing is sent, the SMS is recorded ({@link CoreStore#sentSms()}) and answered as sent.
 */
@RestController
@RequestMapping("/mispt-core/sms/send")
public class CoreSmsController {

    private final CoreStore store;

    public CoreSmsController(CoreStore store) {
        this.store = store;
    }

    @PostMapping("/sendBySceneCode/{platCode}/{tokenId}")
    public ResultEntity<SendSmsResultVO> sendBySceneCode(@RequestBody SendShortMessageDTO smsDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            String template = store.smsTemplates.getString(smsDTO.getSceneCode());
            if (template == null) {
                return ResultEntity.errorMessage(-1, "短信场景不存在：" + smsDTO.getSceneCode());
            }
            String content = template;
            Map<String, String> params = smsDTO.getTemplateParam() == null ? new LinkedHashMap<>() : smsDTO.getTemplateParam();
            for (Map.Entry<String, String> param : params.entrySet()) {
                content = content.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
            JSONObject sms = new JSONObject(true);
            sms.put("platCode", platCode);
            sms.put("sceneCode", smsDTO.getSceneCode());
            sms.put("phoneNumbers", smsDTO.getPhoneNumbers() == null ? new ArrayList<>() : new ArrayList<>(smsDTO.getPhoneNumbers()));
            sms.put("templateParam", new LinkedHashMap<>(params));
            sms.put("content", content);
            sms.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            store.sentSms.add(sms);
            SendSmsResultVO vo = new SendSmsResultVO();
            vo.setMessageContent(content);
            return ResultEntity.successMessage(vo);
        });
    }
}
