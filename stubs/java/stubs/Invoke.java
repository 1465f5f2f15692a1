// Stand-in for the middleware host that loads the services: it does the host's part for one call.
// Arguments: the service's class name (its simple name in com.example.integration is enough), then
// name=value request parameters. Prints each parameter of the returned Result as name=value.
package stubs;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

public class Invoke {
    public static void main(String[] args) {
        String name = args[0].contains(".") ? args[0] : "com.example.integration." + args[0];
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try {
            JavaService2 service = (JavaService2) Class.forName(name).getDeclaredConstructor().newInstance();
            Result result = (Result) service.invoke(args[0], new Object[0], params::get, new DataControllerResponse() {});
            result.getParams().forEach((key, value) -> System.out.println(key + "=" + value));
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.err.println(t == e ? t : "caused by: " + t);
            }
            System.exit(1);
        }
    }
}
