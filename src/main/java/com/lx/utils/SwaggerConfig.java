/*
 * Builds the Swagger 2 Docket that Knife4j serves, and only when knife4j.enable is "true".
 * Optional global header parameters come from swagger.defaultHeaders. The scanned package comes
 * from swagger.basePackage or, failing that, from the package of the @SpringBootApplication bean.
 * Documentation is switched off when no package is found, and Knife4j extensions are attached when
 * a resolver bean is returned.
 */
package com.lx.utils;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;
import com.lx.entity.Var;
import com.lx.util.LX;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

@Configuration
@EnableSwagger2WebMvc
@EnableKnife4j
@ConditionalOnProperty(name = "knife4j.enable",havingValue = "true",matchIfMissing = false)
public class SwaggerConfig {
    @Bean
    public Docket buildDocket() {
        // Stays empty when no default headers are configured, so the Docket then gets no global
        // parameters.
        List<Parameter> pars = new ArrayList<Parameter>();

        if(LX.isNotEmpty(OS.getProperty("swagger.defaultHeaders"))){
            // The property is parsed into a list of Var entries; each entry's name, description
            // and defaultValue become an optional string header shown on every operation.
            pars = LX.toList(Var.class,OS.getProperty("swagger.defaultHeaders")).stream()
                    .map(v->new ParameterBuilder()
                            .name(v.getStr("name"))
                            .description(v.getStr("description"))
                            .defaultValue(v.getStr("defaultValue"))
                            .modelRef(new ModelRef("string"))
                            .parameterType("header")
                            .required(false).build())
                    .collect(Collectors.toList());
        }

        String basePackage = OS.getProperty("swagger.basePackage");

        if(LX.isEmpty(basePackage)){
            // Fallback: use the package of the first bean annotated @SpringBootApplication, so
            // controllers under the main class are documented without extra configuration.
            Map<String, Object> beansWithAnnotation = OS.getApplicationContext().getBeansWithAnnotation(SpringBootApplication.class);
            if(LX.isNotEmpty(beansWithAnnotation)){
                basePackage = beansWithAnnotation.values().iterator().next().getClass().getPackage().getName();
            }
        }

        // With an empty basePackage the Docket is disabled rather than left to scan nothing.
        Docket docket = new Docket(DocumentationType.SWAGGER_2)
                .enable(LX.isNotEmpty(basePackage))
                .apiInfo(buildApiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                .paths(PathSelectors.any())
                .build()
                .globalOperationParameters(pars);
        OpenApiExtensionResolver openApiExtensionResolver = OS.getBean(OpenApiExtensionResolver.class);
        // Extensions are added only when a resolver was returned; otherwise the Docket goes out
        // without them.
        if(openApiExtensionResolver!=null){
            docket.extensions(openApiExtensionResolver.buildExtensions(""));
        }

        return docket;

    }

    private ApiInfo buildApiInfo() {
        // The title is the application name; the description and version are fixed.
        return new ApiInfoBuilder()
                .title(OS.getApplicationName())
                .description("接口")
                .version("1.0")
                .build();
    }

}
