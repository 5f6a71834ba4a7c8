package standin.core;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the front-end message push of the platform core service (mispt-core, /message/**), as the
 * replacement MessageClientImpl calls it: the message is recorded ({@link CoreStore#messages()}) and answered as
 * sent.
 */
@RestController
@RequestMapping("/mispt-core/message")
public class CoreMessageController {

    private final CoreStore store;

    public CoreMessageController(CoreStore store) {
        this.store = store;
    }

    @PostMapping("/sendTopicMessage")
    public ResultEntity<Boolean> sendTopicMessage(@RequestBody MessageEntity msg) {
        return store.locked(() -> {
            JSONObject message = new JSONObject(true);
            message.put("id", msg.getId());
            message.put("body", msg.getBody());
            message.put("application", msg.getApplication());
            message.put("organization", msg.getOrganization());
            message.put("user", msg.getUser());
            store.messages.add(message);
            return ResultEntity.successMessage(true);
        });
    }
}
